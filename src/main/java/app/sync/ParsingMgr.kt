/*
 * Manages one parser per language in a map shared through CacheRegistry, guarded by one mutex so
 * that loading and parsing never overlap. Each parse and convert call goes through withParser,
 * which loads the missing parser via ensureLoaded and then runs the action while still holding the
 * lock. Outside a server environment, loading one language closes every other cached parser, so
 * only one stays open. formatSegments parses segments and rebuilds display text from each token's
 * terms, and parseBatch can first strip annotations with cleanText.
 */
package app.sync

import app.parser.DatabaseParser
import app.parser.Token2
import env.ImageRequest
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import co.touchlab.kermit.Logger

class ParsingMgr(
    private val settings: PlatformContext,
    private val dataSource: ComponentScope,
) {
    /**
     * ensureLoaded takes no lock itself, so it must only run inside mutex.withLock; Mutex is not
     * reentrant, so the actions passed to withParser must not call loadParser or another locking
     * method.
     */
    private val mutex = Mutex()
    private val parsingContext = Logger(CoreScope.loggerConfig(), "Core - ParsingMgr")

    // Target writing system codes for display text
    @Serializable
    @SerialName("io.rendalia.srscore.ParsingMgr.ChineseTargetWritingSystemCode")
    enum class ChineseTargetWritingSystemCode {
        traditional,
        simplified
    }

    // Source language codes for parsing
    @Serializable
    @SerialName("io.rendalia.srscore.ParsingMgr.ChineseSourceLangCode")
    enum class ChineseSourceLangCode {
        zh,
        yue
    }

    /**
     * Matches a bracket group with no nested brackets, so "a[b]c" becomes "ac".
     */
    private val bracketRegex = Regex("\\[([^\\[\\]]*?)\\]")
    /**
     * The lookahead rejects a match when a '}' follows before any '{', which means the match sits
     * inside braces: "a b{c d}" becomes "ab{c d}", and then "abc d" once the braces are removed.
     */
    private val spaceRegex = Regex("( +|\\[[^\\[\\]]*?\\])(?![^\\{]*\\})")
    /**
     * Japanese text with no '[' or '{' is returned unchanged, so "a b" keeps its space.
     */
    private val braceRegex = Regex("\\[|\\{")

    private fun tokenToText(writingSystem: ChineseTargetWritingSystemCode, token: Token2): CharSequence {
        val ellipsis = token.terms.map { x -> x.term.split(" ") }
        if (ellipsis.isEmpty()) return token.surface

        // The first term is used only if it splits into exactly two parts. For a term "x y",
        // simplified gives "x" and traditional gives "y". Otherwise the token's surface text is
        // used.
        if (ellipsis[0].size != 2) return token.surface

        return if (writingSystem == ChineseTargetWritingSystemCode.simplified) {
            ellipsis[0][0]
        } else {
            ellipsis[0][1]
        }
    }

    private fun createParser(lang: String) =
        LanguageSegmenters.forLanguage(lang, dataSource)

    private fun isParserLoaded(lang: String) =
        CacheRegistry.getCache()[lang] != null

    private suspend fun ensureLoaded(lang: String): Boolean {
        if (isParserLoaded(lang)) return true

        // When not running on the server, we only want to keep one parser in memory
        if (ImageRequest.getEnvString("EXECUTION_ENV")?.lowercase() != "server") {
            // Other entries are set to null rather than removed, so isParserLoaded treats them as
            // unloaded.
            for ((key, value) in CacheRegistry.getCache().entries) {
                if (lang != key) {
                    value?.close()
                    CacheRegistry.getCache()[key] = null
                }
            }
        }

        // A null from the segmenter leaves no cache entry. In non-server runs, the other parsers
        // have already been closed by this point.
        val parser = createParser(lang) ?: return false

        // now good to start it up
        parser.open()
        CacheRegistry.getCache()[lang] = parser

        return true
    }

    private suspend fun <T> withParser(lang: String, action: suspend (DatabaseParser) -> T): T {
        return mutex.withLock {
            if (!isParserLoaded(lang)) {
                ensureLoaded(lang)
            }
            // This is reached when ensureLoaded could not create the parser, because the entry is
            // still null.
            return@withLock (CacheRegistry.getCache()[lang] ?: throw RuntimeException("Preparing parser for $lang failed.")).let { parser ->
                return@let action(parser)
            }
        }
    }

    suspend fun formatSegments(lang: ChineseSourceLangCode, writingSystem: ChineseTargetWritingSystemCode, segments: List<String>): List<String> {
        if (segments.isEmpty()) return listOf()

        return segments.let { val result = parseAll(lang.name, it); result }
            .map { it.joinToString("") { token -> tokenToText(writingSystem, token) } }
    }

    /**
     * Checking triggers a load, so this returns true only if loading succeeded or the parser was
     * already cached.
     */
    suspend fun hasParser(lang: String) = loadParser(lang).run { CacheRegistry.getCache()[lang] != null }

    suspend fun parseAt(
        lang: String,
        pos: Int,
        text: String,
    ) =
        withParser(lang) { parser ->
            parser.findLexeme(pos, text)
        }

    /**
     * The single-text methods wrap the text in a one-element batch and take index 0, so they rely
     * on the parser returning one result per input.
     */
    suspend fun convertSingle(lang: String, text: String): String =
        convertAll(lang, listOf(text))[0]

    suspend fun convertAll(lang: String, texts: List<String>): List<String> =
        withParser(lang) { parser ->
            parser.parseWords(texts)
        }

    suspend fun parseSingle(lang: String, text: String): List<Token2> =
        parseAll(lang, listOf(text))[0]

    suspend fun parseAll(lang: String, texts: List<String>): List<List<Token2>> =
        withParser(lang) { parser ->
            parser.parseLemmas(texts)
        }

    suspend fun convertFirst(lang: String, text: List<Token2>): String =
        transformAll(lang, listOf(text))[0]

    suspend fun transformAll(lang: String, text: List<List<Token2>>): List<String> =
        withParser(lang) { parser ->
            parser.parseClauses(text)
        }

    suspend fun parseText(lang: String, text: String, applySpecialLangRules: Boolean = true): List<WordToken> =
        parseBatch(lang, listOf(text), applySpecialLangRules)[0]

    suspend fun parseBatch(lang: String, texts: List<String>, applySpecialLangRules: Boolean = true): List<List<WordToken>> =
        withParser(lang) { parser ->
            val batch = if (applySpecialLangRules) cleanTexts(lang, texts) else texts
            parser.parseSentences(batch)
        }

    /**
     * Takes the same mutex as withParser, so a preload cannot interleave with a running parse.
     */
    suspend fun loadParser(lang: String) = runWithContext(settings) {
        mutex.withLock {
            ensureLoaded(lang)
        }
    }

    fun cleanText(lang: String, text: String): String {
        return when (lang) {
            "ja" -> {
                // ja: drop spaces and [...] outside of {...}, then the braces themselves
                if (!braceRegex.containsMatchIn(text)) return text
                return spaceRegex.replace(text, "")
                    .replace("}", "")
                    .replace("{", "")
            }
            else -> {
                // other languages: drop [...] annotations
                return bracketRegex.replace(text, "")
            }
        }
    }

    fun cleanTexts(lang: String, texts: List<String>) =
        texts.map { text -> cleanText(lang, text) }
}

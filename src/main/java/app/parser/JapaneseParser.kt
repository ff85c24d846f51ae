/*
 * Splits lines of mixed text into tokens and renders them either as annotated strings or as
 * per-line word lists, using a dictionary tokenizer that open loads and close releases.
 * tokenizeAll runs each line on its own coroutine and cuts it with tokenPattern into HTML tags,
 * runs of Japanese script, other text and loose brackets. Japanese runs go through lookupTokens
 * and buildTokens, which merge each conjugating morpheme with the conjugation parts after it.
 * createToken then reads the base form, part of speech and readings from each morpheme.
 * parseClauses turns token lists into bracketed reading markup, while parseSentences counts
 * distinct terms.
 */
package app.parser

import app.morphology.Morpheme
import app.sync.CoreScope
import app.sync.TextNormalizer
import app.sync.WordToken
import co.touchlab.kermit.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

class JapaneseParser : DatabaseParser("ja") {
    /**
     * Null until open and again after close; while it is null, lookupTokens returns no tokens, so
     * Japanese runs are dropped from the output.
     */
    private var tokenizer: DictionaryLoader? = null
    override val logger = Logger(CoreScope.loggerConfig(), "Core - JapaneseParser:")

    /**
     * Morphemes with one of these part-of-speech tags, like the connective forms in
     * isConnectiveJa, absorb the conjugation parts that follow them in buildTokens.
     */
    private val conjugatingPosTags = listOf(
        "動詞",
        "形容詞",
        "助動詞"
    )

    /**
     * Renders a term as word[reading,altReading;pitches]suffix, dropping empty sections and
     * omitting the brackets when nothing goes inside; unrecognized tokens print their bare
     * surface. Example: word 食, wordReading た, suffix べる, pitches [2] and an empty term.reading
     * give 食[た;2]べる.
     */
    private fun formatToken(term: Term, token: Token2): String {
        if (token.unrecognized) {
            return token.surface
        }

        val formattedData = mutableListOf<String>()
        // term.reading is shown only when it adds something: it must be non-empty and differ from
        // both the surface reading and the surface text.
        val formattedReading = if (
            term.reading != "" &&
            term.reading != term.surfaceReading &&
            term.reading != token.surface
        ) {
            term.reading
        } else {
            ""
        }
        val formattedPitches = if (term.pitches.isNotEmpty()) {
            term.pitches.joinToString(",")
        } else {
            ""
        }

        // Without wordParts (tokens built with withWordParts false) the word and suffix are empty,
        // so only the bracketed part remains, or an empty string when there are no readings or
        // pitches.
        val wordParts = term.wordParts
        val wordSuffix = wordParts?.wordSuffix.orEmpty()
        val wordReading = wordParts?.wordReading.orEmpty()
        val wordKanji = wordParts?.word.orEmpty()

        val wordData = mutableListOf<String>()
        if (wordReading != "") wordData.add(wordReading)
        // The comma is added even when wordReading is empty, giving [,reading].
        if (formattedReading != "") wordData.add("," + formattedReading)
        if (wordData.isNotEmpty()) formattedData.add(wordData.joinToString(""))
        if (formattedPitches != "") formattedData.add(";" + formattedPitches)

        return wordKanji + (if (formattedData.isNotEmpty()) "[" + formattedData.joinToString("") + "]" else "") + wordSuffix
    }

    /**
     * Unlike the other checks, this one matches on the surface text together with the
     * part-of-speech tag, not on conjugationForm.
     */
    private fun isConnectiveJa(a: Morpheme): Boolean {
        val connectiveVerbEndings: List<List<String>> = listOf(
            listOf("接続詞", "じゃ"),
            listOf("助詞", "じゃ")
        )
        return connectiveVerbEndings.any { pair -> a.pos == pair[0] && a.surface == pair[1] }
    }

    private fun isAuxiliaryVerb(a: Morpheme): Boolean {
        val auxiliaryVerbEndings: List<String> = listOf("た", "ます", "たい", "ぬ", "ない", "う", "ん")
        return auxiliaryVerbEndings.contains(a.conjugationForm) && a.pos == "助動詞"
    }

    private fun isParticle(a: Morpheme): Boolean {
        val particleEndings: List<String> = listOf("で", "て", "ちゃ", "ば", "じゃ")
        return particleEndings.contains(a.conjugationForm) && a.pos == "助詞"
    }

    private fun isNegativeAdjective(a: Morpheme): Boolean {
        val adjectiveEndings: List<String> = listOf("ない")
        return adjectiveEndings.contains(a.conjugationForm) && a.pos == "形容詞"
    }

    private fun isVerbEnding(a: Morpheme): Boolean {
        val verbEndings: List<String> = listOf("てる", "れる", "られる", "せる", "がる", "じまう", "ちまう", "じゃう")
        return verbEndings.contains(a.conjugationForm) && a.pos == "動詞"
    }

    private fun isNounOrFeelingEnding(a: Morpheme): Boolean {
        val nounEndings: List<String> = listOf("ん")
        val feelingEndings: List<String> = listOf("う")
        val isNoun = (
            nounEndings.contains(a.conjugationForm) &&
                a.pos == "名詞"
            )
        val isFeeling = (
            feelingEndings.contains(a.conjugationForm) &&
                a.pos == "感動詞"
            )
        return isNoun || isFeeling
    }

    /**
     * True when any of the five checks matches; collectConjugationSuffix keeps absorbing following
     * morphemes while this holds.
     */
    private fun isConjugationPart(a: Morpheme): Boolean {
        return (
            isVerbEnding(a) ||
                isAuxiliaryVerb(a) ||
                isParticle(a) ||
                isNegativeAdjective(a) ||
                isNounOrFeelingEnding(a)
            )
    }

    /**
     * Returns an empty list when no tokenizer is loaded; i is the start offset of this run within
     * the whole line.
     */
    private fun lookupTokens(s: String, i: Int, withWordParts: Boolean): List<Token2> {
        val morphemes = tokenizer?.tokenize(TextNormalizer.normalize(s)) ?: return emptyList()
        return buildTokens(morphemes, i, withWordParts)
    }

    /**
     * Walks the morphemes once, letting a head morpheme swallow a run of followers and counting
     * the swallowed ones in skip so they are not emitted again. Example: a verb V followed by
     * conjugation parts P1 and P2 and then a noun N gives token V+P1+P2 at start and N at start
     * plus that combined length; P1 and P2 are only logged.
     */
    private fun buildTokens(morphemes: List<Morpheme>, start: Int, withWordParts: Boolean): List<Token2> {
        val result = mutableListOf<Token2>()
        var pos = start
        var skip = 0

        morphemes.forEachIndexed { i, a ->
            if (skip > 0) {
                skip -= 1
                logger.v { "Skipping: ${a.surface} ${a.pos}" }
                logger.v { "****************************" }
            } else {
                val conjugation = when {
                    (conjugatingPosTags.contains(a.pos) || isConnectiveJa(a)) -> collectConjugationSuffix(morphemes, i + 1)
                    // Unknown morphemes instead absorb the unknown morphemes right after them, so
                    // a run of unknown pieces becomes one unrecognized token.
                    !a.isKnown -> collectUnknownSurface(morphemes, i + 1)
                    else -> ConjugationSuffixSkipCount("", 0)
                }
                val ending = conjugation.conjugationSuffix
                skip = conjugation.skipCount
                logger.v { "ending: " + ending }
                val token = createToken(a, ending, pos, withWordParts)
                // Positions advance by the combined surface length, so each token starts where the
                // previous one ended.
                pos += token.surface.length
                result.add(token)
            }
        }

        return result
    }

    /**
     * Unknown morphemes become an unrecognized token whose single term uses the combined surface
     * as its text; known ones get a term built from the morpheme's detail and readings.
     */
    private fun createToken(a: Morpheme, ending: String, index: Int, withWordParts: Boolean): Token2 {
        val surface = a.surface + ending
        if (!a.isKnown) {
            logger.v { "unrecognized: $surface" }
            return Token2(
                surface = surface,
                start = index,
                terms = listOf(
                    Term(
                        surface,
                        ""
                    )
                ),
                unrecognized = true
            )
        }

        logger.v { "recognized: $surface" }
        // detail holds two fields separated by ◴, readings holds entries separated by ◲
        val details = a.detail.split('◴')
        // details[1] must exist, so a detail without the separator throws here.
        val baseForm = details[0]
        val pos = details[1]
        val readingParts = a.readings.trim().split('◲')
        // The ending is passed so that the surface reading and word suffix also cover the absorbed
        // conjugation parts.
        val reading = parseReadings(readingParts[0], ending)
        // When withWordParts is false, wordParts stays null, so formatToken emits no word or suffix, only the
        // bracketed reading and pitch data.
        val wordParts = if (withWordParts) reading.wordParts else null
        return Token2(
            surface = surface,
            start = index,
            terms = listOf(
                Term(
                    term = baseForm,
                    reading = "",
                    pos = pos,
                    surfaceReading = reading.surfaceReading,
                    pitches = reading.pitches.toMutableList(),
                    wordParts = wordParts
                )
            )
        )
    }

    /**
     * Concatenates surfaces from start while each morpheme is a conjugation part, stopping at the
     * first that is not or at the end of the list; skipCount is how many were taken, zero if the
     * first one fails.
     */
    private fun collectConjugationSuffix(morphemes: List<Morpheme>, start: Int): ConjugationSuffixSkipCount {
        var suffix = ""
        var skipCount = 0
        var next = start

        while (morphemes.size > next) {
            val a = morphemes[next]
            if (!isConjugationPart(a)) {
                break
            }
            suffix += a.surface
            skipCount += 1
            next += 1
        }

        return ConjugationSuffixSkipCount(suffix, skipCount)
    }

    /**
     * Same loop as collectConjugationSuffix, but it keeps taking morphemes while they are unknown
     * and stops at the first known one.
     */
    private fun collectUnknownSurface(morphemes: List<Morpheme>, start: Int): ConjugationSuffixSkipCount {
        var suffix = ""
        var skipCount = 0
        var next = start

        while (morphemes.size > next) {
            val a = morphemes[next]
            if (a.isKnown) {
                break
            }
            suffix += a.surface
            skipCount += 1
            next += 1
        }

        return ConjugationSuffixSkipCount(suffix, skipCount)
    }

    /**
     * Maps each character found in the first table to the character at the same index in the
     * second; any character not in the first table is copied unchanged.
     */
    private fun katakanaToHiragana(s: String): String {
        var result = ""
        for (i in s.indices) {
            val index = "ガギグゲゴザジズゼゾダヂヅデドバビブベボパピプペポアイウエオカキクケコサシスセソタチツテトナニヌネノハヒフヘホマミムメモヤユヨラリルレロワヲンァィゥェォャュョッヰヱ".indexOf(s[i])

            result += if (index != -1) {
                "がぎぐげござじずぜぞだぢづでどばびぶべぼぱぴぷぺぽあいうえおかきくけこさしすせそたちつてとなにぬねのはひふへほまみむめもやゆよらりるれろわをんぁぃぅぇぉゃゅょっゐゑ"[index]
            } else {
                s[i]
            }
        }
        return result
    }

    /**
     * Returns empty readings, no pitches and null wordParts when the pattern finds nothing, such
     * as for an empty string. Example: 食[た、たべる;2]べる with an empty ending yields word 食, reading た,
     * pitches [2], suffix べる and surface reading たべる.
     */
    private fun parseReadings(s: String, ending: String): SurfaceReadingPitchesAndWordParts {
        logger.v { "processing readings for '$s'" }
        val match = readingPattern.find(s)

        var surfaceReading = ""
        var wordSuffix: String
        var wordReading: String
        var word: String

        if (match == null) {
            logger.v { "no match found for '$s'" }
            return SurfaceReadingPitchesAndWordParts("", emptyList(), null)
        } else {
            logger.v { "match found for '$s'" }
            word = match.groups["word"]?.value?.trim().orEmpty()
            wordReading = match.groups["reading"]?.value?.trim().orEmpty()
            val pitches = match.groups["pitches"]?.value?.trim()?.split("、") ?: emptyList<String>()
            wordSuffix = match.groups["wordSuffix"]?.value?.trim().orEmpty()

            logger.v { "word: " + word }
            logger.v { "reading: " + wordReading }
            logger.v { "pitches: $pitches" }
            logger.v { "wordSuffix: $wordSuffix" }

            // The surface reading uses the bracketed reading when there is one and otherwise the
            // word itself, each followed by suffix and ending and converted to hiragana; for ネコ
            // with no brackets the word takes the whole string and the result is ねこ.
            if (wordReading != "") {
                surfaceReading = katakanaToHiragana(wordReading + wordSuffix + ending)
            } else if (word != "") {
                surfaceReading = katakanaToHiragana(word + wordSuffix + ending)
            }

            logger.v { "surfaceReading: $surfaceReading" }
            // wordSuffix includes the ending, so formatToken prints the absorbed conjugation after
            // the closing bracket.
            return SurfaceReadingPitchesAndWordParts(
                surfaceReading = surfaceReading,
                pitches = pitches,
                wordParts = WordParts(
                    word = word,
                    wordReading = wordReading,
                    wordSuffix = wordSuffix + ending
                )
            )
        }
    }

    /**
     * Resets and drops the tokenizer before the base class closes; a later open builds a fresh
     * loader.
     */
    override suspend fun close() {
        tokenizer?.reset()
        tokenizer = null
        super.close()
    }

    /**
     * The field is set before load runs, so tokenizer is already non-null while the dictionary is
     * still loading.
     */
    override suspend fun open() {
        val loader = DictionaryLoader()
        tokenizer = loader
        loader.load()
        logger.i { "Initialized KuromojiParser" }
    }

    override suspend fun findLexeme(id: Int, s: String): List<Any> {
        return emptyList()
    }

    /**
     * Both entry points tokenize with word parts, so parseWords output carries the word and suffix
     * around each bracket.
     */
    override suspend fun parseWords(list: List<String>): List<String> {
        return parseClauses(tokenizeAll(list, true))
    }

    override suspend fun parseLemmas(list: List<String>): List<List<Token2>> {
        return tokenizeAll(list, true)
    }

    /**
     * Groups each line's consecutive tokens by kind and renders each group: Term groups joined
     * with spaces, HTML concatenated, and anything else concatenated inside braces. Example: terms
     * rendering as 猫 and が followed by an other token ! give 猫 が{!}. An empty token list adds an
     * empty string, so there is still one output per input line.
     */
    override suspend fun parseClauses(list: List<List<Token2>>): List<String> {
        var syntaxList: MutableList<String> = ArrayList()
        logger.v { "Token List" }
        logger.v { list.toString() }

        for (tokens in list) {
            val syntaxPartList = mutableListOf<SyntaxData>()
            var syntaxSegments: MutableList<String> = mutableListOf()
            var lastTextType = SyntaxTextType.Uninitialized

            for (i in tokens.indices) {
                val token = tokens[i]
                val partTextType: SyntaxTextType
                val part: String

                // Unrecognized tokens carry one term, so they also fall into Term groups, where
                // formatToken prints their surface.
                if (token.terms.isNotEmpty()) {
                    partTextType = SyntaxTextType.Term
                    part = formatToken(token.terms[0], token)
                } else if (token.html) {
                    partTextType = SyntaxTextType.HTML
                    part = token.surface
                } else {
                    partTextType = SyntaxTextType.Other
                    part = token.surface
                }

                logger.v { "Checking syntax type: $partTextType for $part" }

                // A change of kind closes the group collected so far under the previous kind.
                if (lastTextType != SyntaxTextType.Uninitialized && lastTextType != partTextType) {
                    syntaxPartList.add(SyntaxData(syntaxSegments, lastTextType))
                    syntaxSegments = mutableListOf()
                }

                syntaxSegments.add(part)

                // The last token always closes the open group, since no later change of kind will.
                if (i == tokens.size - 1) {
                    syntaxPartList.add(SyntaxData(syntaxSegments, partTextType))
                }

                lastTextType = partTextType
                logger.v { "syntaxSegments: " }
                logger.v { syntaxSegments.toString() }
                logger.v { "syntaxPartList: " }
                logger.v { syntaxPartList.toString() }
            }

            val formattedSyntaxParts = mutableListOf<String>()
            syntaxPartList.forEach { part ->
                when (part.syntaxTextType) {
                    SyntaxTextType.HTML -> formattedSyntaxParts.add(part.syntaxSegments.joinToString(""))
                    SyntaxTextType.Term -> formattedSyntaxParts.add(part.syntaxSegments.joinToString(" "))
                    else -> formattedSyntaxParts.add("{" + part.syntaxSegments.joinToString("") + "}")
                }
            }

            syntaxList.add(formattedSyntaxParts.joinToString(""))
            logger.v { "syntaxList:" }
            logger.v { syntaxList.toString() }
        }

        return syntaxList
    }

    /**
     * Counts each distinct term per line, keyed by term plus reading, keeping order of first
     * appearance and bumping occurrences on repeats. Tokens that have no terms and are not
     * unrecognized, such as HTML and other text, are left out.
     */
    override suspend fun parseSentences(list: List<String>): List<List<WordToken>> {
        val parsedLemmas = parseLemmas(list)
        val result = mutableListOf<List<WordToken>>()

        parsedLemmas.forEach { lemmaList ->
            val wordCountMap = mutableMapOf<String, Int>()
            val wordList = mutableListOf<WordToken>()

            lemmaList.forEach { token ->
                val terms = when {
                    token.terms.isNotEmpty() -> token.terms[0]
                    token.unrecognized -> Term(
                        term = token.surface,
                        pos = "",
                        reading = ""
                    )
                    else -> null
                }

                if (terms == null) {
                    return@forEach
                }

                // createToken and the unrecognized branch both set reading to empty, so for tokens
                // from tokenizeAll the key is in practice the term text alone.
                val wordId = terms.term + terms.reading

                if (!wordCountMap.containsKey(wordId)) {
                    wordList.add(WordToken(
                        dictForm = terms.term,
                        secondary = terms.reading,
                        partOfSpeech = terms.pos
                    ))
                    // Stores the index of the new entry so that later repeats update it in place.
                    wordCountMap[wordId] = wordList.size - 1
                } else {
                    wordList[wordCountMap[wordId]!!].occurrences++
                }
            }

            result.add(wordList)
        }

        return result
    }

    /**
     * Runs one coroutine per line on the Default dispatcher, and awaitAll returns the lists in
     * input order; yield gives cancellation a chance before each line starts.
     */
    private suspend fun tokenizeAll(list: List<String>, withWordParts: Boolean): List<List<Token2>> {
        return withContext(Dispatchers.Default) {
            list.map { s ->
                async {
                    yield()
                    val tokens = mutableListOf<Token2>()
                    // HTML tags do not advance the text index
                    var index = 0
                    for (match in matchTokens(s)) {
                        val groups = match.groups
                        val html = groups[1]?.value
                        val japanese = groups[2]?.value
                        val other = groups[3]?.value
                        val looseBracket = groups[4]?.value
                        var token: Token2? = null

                        if (html != null) {
                            logger.v { "html: '$html'" }
                            token = Token2(
                                surface = html,
                                start = index,
                                terms = emptyList(),
                                html = true
                            )
                        } else {
                            if (japanese != null) {
                                logger.v { "japanese: '$japanese'" }
                                // Japanese runs expand into morpheme tokens whose starts count
                                // from index; continue skips the single-token add below.
                                tokens.addAll(lookupTokens(japanese, index, withWordParts))
                                index += japanese.length
                                continue
                            }
                            if (other != null) {
                                logger.v { "other: '$other'" }
                                token = Token2(
                                    surface = other,
                                    start = index,
                                    terms = emptyList()
                                )
                                index += other.length
                            } else if (looseBracket != null) {
                                logger.v { "looseBracket: '$looseBracket'" }
                                token = Token2(
                                    surface = looseBracket,
                                    start = index,
                                    terms = emptyList()
                                )
                                index += looseBracket.length
                            }
                        }

                        logger.v { "token: $token" }
                        // Each match sets exactly one of the four alternative groups, so token has
                        // been assigned by this point.
                        tokens.add(token as Token2)
                        logger.v { "-------" }
                    }
                    tokens
                }
            }.awaitAll()
        }
    }

    /**
     * Chains find and next so the sequence yields successive non-overlapping matches and ends when
     * no further match exists.
     */
    private fun matchTokens(s: String): Sequence<MatchResult> {
        return generateSequence(tokenPattern.find(s)) { it.next() }
    }

    companion object {
        // word[reading、dictFormReading;pitches]wordSuffix
        private val readingPattern = Regex("""(?<word>[^\n\[\]]+)\[?(?<reading>[^、;\]]+)?、?(?<dictFormReading>[^;\]]+)?;?(?<pitches>[^\]]+)?\]?(?<wordSuffix>.+)?""")
        /**
         * Alternatives are tried in order at each position: a tag, a run of the listed Japanese
         * characters, a run of characters that are neither those nor brackets or angle brackets,
         * or a single bracket or brace. The lookahead stops an other run from ending right before
         * an opening square bracket.
         */
        private val tokenPattern = Regex(
            """(?<html><[^<>]*>)|(?<japanese>[\u3400-\u4dbf\u4e00-\u9faf\uff66-\uff9d\u30a0-\u30fa\u3040-\u309fー〤々〆〱〲ヵヶヷヸヹヺｦｧｨｩｪｫｬｭｮｯｰｱｲｳｴｵｶｷｸｹｺｻｼｽｾｿﾀﾁﾂﾃﾄﾅﾆﾇﾈﾉﾊﾋﾌﾍﾎﾏﾐﾑﾒﾓﾔﾕﾖﾗﾘﾙﾚﾛﾜﾝﾟﾞ]+)|(?<other>[^\[\]<>\u3400-\u4dbf\u4e00-\u9faf\uff66-\uff9d\u30a0-\u30fa\u3040-\u309fー〤々〆〱〲ヵヶヷヸヹヺｦｧｨｩｪｫｬｭｮｯｰｱｲｳｴｵｶｷｸｹｺｻｼｽｾｿﾀﾁﾂﾃﾄﾅﾆﾇﾈﾉﾊﾋﾌﾍﾎﾏﾐﾑﾒﾓﾔﾕﾖﾗﾘﾙﾚﾛﾜﾝﾟﾞ]+(?!\[))|(?<looseBracket>[<>\[\]{}])"""
        )
    }
}

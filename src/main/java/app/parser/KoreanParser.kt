/*
 * Splits sentences into tokens for Korean text. A regex cuts each sentence into HTML tags, Hangul
 * or CJK runs, other text and stray brackets, and only the Hangul/CJK runs go through the
 * segmenter built in open. analyze folds endings and split morphemes into the entry before them,
 * so one Token2 can hold a stem and its endings in construction. parseLemmas is the shared first
 * step: parseWords renders its tokens as annotated strings through parseClauses, and
 * parseSentences counts distinct terms per sentence. open must complete before any parsing.
 */
package app.parser

import analysis.Segment
import app.sync.CoreScope
import app.sync.WordToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import co.touchlab.kermit.Logger
import resource.ResourceReader
import segmenter.Segmenter

class KoreanParser : DatabaseParser("ko") {
    /**
     * Assigned only in open. Reading it earlier throws UninitializedPropertyAccessException, so
     * analyze and every parse method depend on open having run.
     */
    lateinit var komoran: Segmenter

    override val logger = Logger(CoreScope.loggerConfig(), "Core - KoreanParser")

    /**
     * Reads the POS table and three model resources into memory and builds the segmenter from
     * them, then applies the two user_data resources to it. create receives observation,
     * transition, then irregular, which is not the load order, so edits here must follow create's
     * parameter order.
     */
    override suspend fun open() {
        val wrapper1 = ResourceReader.instance().load("user_data/fwd.user")
        val wrapper2 = ResourceReader.instance().load("user_data/dic.user")
        val wrapper3 = ResourceReader.instance().load("models_light/pos.table")
        val wrapper4 = ResourceReader.instance().load("models_light/observation.model")
        val wrapper5 = ResourceReader.instance().load("models_light/irregular.model")
        val wrapper6 = ResourceReader.instance().load("models_light/transition.model")

        val posTable = wrapper3.read()
        val modelObservation = wrapper4.read()
        val modelIrregular = wrapper5.read()
        val modelTransition = wrapper6.read()

        komoran = Segmenter.create(
            posTable,
            modelObservation,
            modelTransition,
            modelIrregular
        )
        komoran.loadUserDictionary(wrapper1)
        komoran.loadConnectionCosts(wrapper2)
    }

    /**
     * Always returns an empty list, whatever the group or word.
     */
    override suspend fun findLexeme(groupId: Int, word: String): List<Term> {
        return listOf()
    }

    override suspend fun parseWords(sentences: List<String>): List<String> {
        val lemmatized = parseLemmas(sentences)
        return parseClauses(lemmatized)
    }

    override suspend fun parseLemmas(sentences: List<String>): List<List<Token2>> {
        // Each sentence is analysed in its own async block on the IO dispatcher. awaitAll returns
        // results in input order, so the outer list lines up with sentences.
        return withContext(Dispatchers.IO) {
            sentences.map { sentence ->
                async {
                    // offset is the running sum of matched lengths in this sentence and becomes
                    // each token's start, so every branch below must add its match length.
                    var offset: Int
                    val tokens = mutableListOf<Token2>()
                    offset = 0

                    for (match in findMatches(sentence)) {
                        var token: Token2? = null

                        // Groups are read by index: 1 to 4 follow html, korean, other,
                        // looseBracket in tokenPattern, and in any one match only the alternative
                        // that matched has a non-null group.
                        val html = match?.groups?.get(1)?.value
                        val korean = match?.groups?.get(2)?.value
                        val other = match?.groups?.get(3)?.value
                        val looseBracket = match?.groups?.get(4)?.value

                        when {
                            html != null -> {
                                token = Token2(
                                    terms = listOf(),
                                    surface = html,
                                    start = offset,
                                    html = true
                                )
                                offset += html.length
                            }

                            korean != null -> {
                                // A Korean run can yield several tokens, so analyze receives the
                                // run's offset and its tokens are added directly. continue skips
                                // the single add at the bottom of the loop.
                                tokens.addAll(analyze(korean, offset))
                                offset += korean.length
                                continue
                            }

                            other != null -> {
                                token = Token2(
                                    terms = listOf(),
                                    surface = other,
                                    start = offset,
                                )
                                offset += other.length
                            }

                            looseBracket != null -> {
                                token = Token2(
                                    terms = listOf(),
                                    surface = looseBracket,
                                    start = offset,
                                )
                                offset += looseBracket.length
                            }
                        }

                        // Reached only from the html, other and looseBracket branches, and each of
                        // them sets token.
                        tokens.add(token as Token2)
                    }
                    tokens
                }
            }.awaitAll()
        }
    }

    /**
     * Each token becomes its surface plus an optional bracket. Terms tagged v, a or uva go first
     * as term:pos:surfaceReading:conjugation joined by entrySeparator, then markerSeparator, then
     * the tags of all other terms joined by itemSeparator. For example, a recognised token 집 whose
     * one term has pos nng yields 집[$:nng], while a token with no terms yields only its surface.
     */
    override suspend fun parseClauses(sentences: List<List<Token2>>): List<String> {
        val parsed = mutableListOf<String>()
        sentences.forEach { words ->
            val word2 = mutableListOf<String>()

            words.forEach { token ->
                val lemma = mutableListOf<String>()
                val filter = mutableListOf<String>()
                var space = ""

                // Unrecognized tokens and tokens without terms, such as the HTML, other-text and
                // bracket tokens from parseLemmas, get no bracket.
                if (token.unrecognized.not() && token.terms.isNotEmpty()) {
                    token.terms.forEach { term ->
                        if (term.pos in listOf("v", "a", "uva")) {
                            // uva is listed with the lemmas but writes an empty tag, so its entry
                            // reads term::surfaceReading:conjugation.
                            val posType = if (term.pos == "uva") "" else term.pos
                            val temp = "${term.term}:${posType}:${term.surfaceReading}:${term.conjugation}"
                            lemma.add(temp)
                        } else {
                            filter.add(term.pos)
                        }
                    }
                }

                if (lemma.isNotEmpty() || filter.isNotEmpty()) {
                    val lemmaPart = lemma.joinToString(entrySeparator)
                    val filterPart = filter.joinToString(itemSeparator)
                    space = "[$lemmaPart$markerSeparator$filterPart]"
                }

                word2.add("${token.surface}$space")
            }
            // The token strings are joined with no separator, giving one string per sentence.
            parsed.add(word2.joinToString(""))
        }
        return parsed
    }

    /**
     * Each token contributes its first term. An unrecognized token without terms contributes its
     * surface with an empty second value, and other tokens without terms are skipped. The first
     * sighting of a term+reading key appends a WordToken and records its index. Later sightings
     * increment that entry's occurrences, so entries keep first-appearance order.
     */
    override suspend fun parseSentences(sentences: List<String>): List<List<WordToken>> {
        val lemmatized = parseLemmas(sentences)
        val counted = mutableListOf<List<WordToken>>()
        for (words in lemmatized) {
            // Maps term + reading to the entry's position in the list below
            val indexByKey = mutableMapOf<String, Int>()
            val entries = mutableListOf<WordToken>()
            for (token in words) {
                val term = if (token.terms.isNotEmpty()) {
                    token.terms[0]
                } else if (token.unrecognized) {
                    Term(token.surface, "")
                } else {
                    null
                }
                if (term != null) {
                    if (!indexByKey.containsKey(term.term + term.reading)) {
                        entries.add(WordToken(term.term, term.reading, term.pos))
                        indexByKey[term.term + term.reading] = entries.size - 1
                        // Only repeated keys reach the increment below.
                        continue
                    }
                    entries[indexByKey[term.term + term.reading]!!].occurrences++
                }
            }
            counted.add(entries)
        }
        return counted
    }

    /**
     * The alternatives are tried in this order at each position. (?!\[) rules out an other-text
     * match that ends right before [, so backtracking shortens the run.
     */
    private val tokenPattern = Regex(
        "(?<html><[^<>]*>)" +  // HTML tags
                "|(?<korean>[\\u4e00-\\u9fff\\uac00-\\ud7af\\u1100-\\u11ff\\u3130-\\u318f\\ua960-\\ua97f\\ud7b0-\\ud7ff]+)" + // Korean/CJK
                "|(?<other>[^\\[\\]<>\\u4e00-\\u9fff\\u4e00-\\u9fff\\uac00-\\ud7af\\u1100-\\u11ff\\u3130-\\u318f\\ua960-\\ua97f\\ud7b0-\\ud7ff]+(?!\\[))" + // Other
                "|(?<looseBracket>[<>\\[\\]\\{\\}])"  // <, >, [, ], {, }
    )

    /**
     * Lazily chains find and next, and the sequence ends when next returns null. Empty input gives
     * an empty sequence, because every alternative needs at least one character.
     */
    private fun findMatches(input: String): Sequence<MatchResult> =
        generateSequence(tokenPattern.find(input)) { it.next() }

    private val markerSeparator = "$:"
    private val entrySeparator = ";"
    private val itemSeparator = ","
    /**
     * Maps a segmenter tag to the short tag passed into each Term. Any tag not listed, such as SN
     * or SF, maps to an empty string.
     */
    private fun mapPosTag(pos: String) = mapOf(
        "NNG" to "nng",
        "NNP" to "nnp",
        "NNB" to "nnb",
        "NP" to "np",
        "NR" to "nr",
        "VV" to "v",      // predicate
        "VA" to "a",      // predicate
        "VX" to "b",    // auxiliary word, auxiliary verb
        "VCP" to "v",     // positive designator
        "VCN" to "v",     // negative designator
        "MM" to "mm",
        "MAG" to "mag",
        "MAJ" to "maj",
        "IC" to "ic",
        "JKS" to "p",     // subject particles
        "JKC" to "p",     // complement particles
        "JKG" to "p",     // adnominal particles
        "JKO" to "p",     // object particles
        "JKB" to "p",     // adverbial particles
        "JKV" to "p",     // vocative particles
        "JKQ" to "p",
        "JX" to "p",      // auxiliary particles
        "JC" to "p",      // concatenative particles
        "EP" to "e",      // pre-final ending
        "EF" to "e",      // final ending
        "EC" to "e",      // connective ending
        "ETN" to "e",     // nomial transformative ending
        "ETM" to "e",     // adnominal transformative ending
        "XSN" to "sn",    // noun-forming suffix
        "XSV" to "sv",    // verb-forming suffix
        "XSA" to "sa",    // adjective-forming suffix
        "XR" to "h",      // root
        "SH" to "hj"      // Chinese characters
    )[pos] ?: ""

    /**
     * In analyze, a new entry with one of these tags keeps the stash, so following endings can
     * merge into it. Tags here that are neither noun tags nor XR get 다 appended to the lemma.
     */
    private val stemTags = listOf(
        "VCN",      // Negative designator
        "VV",       // Predicate
        "VA",       // Predicate
        "XSV",      // Verb-forming suffix
        "VCP",      // Positive designator
        "XR",       // Root
        "VX",       // Auxiliary predicate
        "NNB",      // Dependent noun
        "NP",       // Pronoun
        "NNG",      // General noun
        "NNP",      // Proper noun
        "JKS",      // Subjective case particle
        "JKB",      // Adverbial case particle
        "JX"        // Auxiliary particle
    )

    /**
     * Includes three particle tags. An ending after any of these merges only if its lemma has a
     * compatibility jamo or it starts where the previous segment starts. These tags never get 다.
     */
    private val nounTags = listOf(
        "NNB",      // Dependent noun
        "NP",       // Pronoun
        "NNG",      // General noun
        "NNP",      // Proper noun
        "JKS",      // Subjective case particle
        "JKB",      // Adverbial case particle
        "JX"        // Auxiliary particle
    )

    private val rootTag = "XR"

    /**
     * Tags that can attach to the stashed entry in analyze instead of starting a new one.
     */
    private val endingTags = listOf(
        "EP",       // Pre-ending
        "EC",       // Connective ending
        "EF",       // Final ending
        "XSA",      // Adjective-forming suffix
        "ETN",      // Noun-forming ending
        "VX",       // Auxiliary predicate
        "JX",       // Auxiliary particle
        "VCP",      // Positive designator
        "ETM",      // Adnominal ending
        "JKO",      // Objective case particle
        "JKB"       // Adverbial case particle
    )

    /**
     * A segment with any of these tags is added through the positional Token2(surface, start,
     * listOf()) form, without a Term or InflectionComponent. Since none is a stem tag, it also
     * clears the stash.
     */
    private val symbolTags = listOf(
        "SN",   // Number
        "SW",   // Other symbol
        "SL",   // Foreign language
        "SF",   // Period, exclamation mark, question mark
        "SS",   // Quotation mark, bracket
        "SE",   // Ellipsis
        "SO",   // Hyphen, tilde
        "SP",   // Comma
        "SL"    // Foreign language
    )

    private val auxVerbTag = "VX"
    /**
     * A VX segment whose lemma is listed here never merges and always starts its own entry.
     * Because VX is a stem tag and not a noun tag, that entry's lemma still gains 다.
     */
    private val auxiliaryWords = listOf(
        "가", "나가", "오", "있", "내",
        "버리", "말", "주", "드리", "보",
        "두", "놓", "만들", "되", "보이",
        "싶", "않", "말", "못하", "보",
        "싶", "있", "계시"
    )

    /**
     * Matches one Hangul compatibility jamo. Such a lemma can merge even after a noun tag, but it
     * then leaves the entry's surface unchanged.
     */
    private val jamoPattern = Regex("[\\u3130-\\u318F]")

    /**
     * Keyed by surface, so 처럼 follows the JKB rules in analyze whatever tag the segmenter gives
     * it.
     */
    private val particleOverrides = mapOf(
        "처럼" to "JKB"
    )

    /**
     * Segments one Korean run and returns entries whose starts count from start, which parseLemmas
     * passes as the run's offset in the sentence.
     */
    fun analyze(korean: String, start: Int): List<Token2> {
        var start = start
        val result = mutableListOf<Token2>()
        // Spaces become _ one for one, so the segmenter's begin and end indices still fit korean.
        // Substring on the original text keeps the spaces in surfaces.
        val text = korean.replace(" ", "_")
        val parsed = komoran.segmentFirst(text).tokenList()
        var stashedToken: Segment? = null
        var currentToken: Segment?
        parsed.forEach { token ->
            currentToken = token
            val surface = korean.substring(token.beginIndex(), token.endIndex())

            // Segments with an empty morph are dropped without advancing start or changing the
            // stash.
            if (token.morph() == "") {
                return@forEach
            }
            var lemma = token.morph()
            val containsJamo = jamoPattern.containsMatchIn(lemma)

            val pos = particleOverrides[surface] ?: token.pos()
            val posParsed = mapPosTag(pos)
            // indexOf finds the first equal element. previousToken is the segment just before it
            // in parsed, even one dropped for an empty morph.
            val tokenIndex = parsed.indexOf(token)
            val previousToken = if (tokenIndex > 0) parsed[tokenIndex - 1] else null

            // Merge when a stash exists and, unless this is a listed auxiliary, either the tag is
            // an ending after a non-noun segment (or the lemma has a jamo), or the segment starts
            // where the previous one starts. Example: with 먹/VV at 0–1 then 었/EP at 1–2, 먹 makes
            // an entry with lemma 먹다 and is stashed. 었 is EP after VV, so it merges, the surface
            // becomes 먹었, and (었, EP) joins construction.
            if (previousToken != null && stashedToken != null &&
                ((pos != auxVerbTag || lemma !in auxiliaryWords) &&
                        (pos in endingTags && (previousToken.pos() !in nounTags || containsJamo)
                                || token.beginIndex() == previousToken.beginIndex()))
            ) {
                // A non-null stash means the last entry came from a non-symbol stem segment, so
                // result and its terms are not empty.
                val lastEntry = result.last()
                val lastTerm = lastEntry.terms.last()
                // Runs from the start of the stashed segment, the first one of the merged run, to
                // the end of this segment.
                val extendedSurface = korean.substring(stashedToken!!.beginIndex(), token.endIndex())

                if (!containsJamo) {
                    lastEntry.surface = extendedSurface
                }

                lastEntry.start = lastEntry.start

                // Here XR also gets 다, unlike a new XR entry below.
                val adjusted = if (pos in stemTags && pos !in nounTags) "${lemma}다" else lemma

                val lemma =
                    InflectionComponent(
                        term = adjusted,
                        pos = pos
                    )
                (lastEntry.construction as MutableList).add(lemma)
                // Keeps the stash on the run's first segment, so the next merge still extends from
                // its start.
                currentToken = stashedToken
            } else {
                if (pos in stemTags) {
                    if (pos !in nounTags && pos != rootTag) {
                        lemma += "다"
                    }
                } else {
                    // Non-stem segments clear the stash, so nothing merges into the entry they
                    // create.
                    currentToken = null
                }
                if (pos in symbolTags) {
                    result.add(Token2(surface, start, listOf()))
                } else {
                    val term = Term(lemma, posParsed)
                    val inflection = InflectionComponent(lemma, pos)
                    result.add(
                        Token2(
                            terms = listOf(term),
                            surface = surface,
                            start = start,
                            construction = mutableListOf(inflection)
                        )
                    )
                }
            }
            // Advances by every kept segment's surface length, whether it merged or not.
            start += surface.length
            stashedToken = currentToken
        }
        return result
    }
}

/*
 * Splits lines of text containing Chinese into tokens and annotates them with dictionary terms.
 * parseLemmas uses tokenPattern to cut each line into HTML tags, runs of CJK characters and other
 * text. It gathers every Chinese run from all lines and passes them together to
 * computeDictionaryEntries, which looks up all candidate substrings in one lookupTerms call and
 * segments each run by greedy longest match. The resulting tokens are routed back to their lines
 * and sorted by start offset. parseClauses and parseSentences both start from parseLemmas: the
 * first renders the tokens as annotated strings, the second counts distinct words per line.
 */
package app.parser

import app.sync.CoreScope
import app.sync.WordToken
import co.touchlab.kermit.Logger

/**
 * maxWordLength caps both the substrings generated for lookup and the first segmentation attempt;
 * the cantonese flag only chooses the language code handed to DatabaseParser.
 */
class ChineseParser(cantonese: Boolean = false, private val maxWordLength: Int = 10) :
    DatabaseParser(if (cantonese) "yue" else "zh") {
    /**
     * parseLemmas reads the groups by number, so their order matters: 1 tags, 2 Chinese, 3 other
     * text, 4 single stray brackets or braces. Only the basic CJK block U+4E00 to U+9FFF counts as
     * Chinese here.
     */
    private val tokenPattern = Regex(
        "(?<html><[^<>]*>)|(?<chinese>[\\u4e00-\\u9fff]+)|(?<other>[^\\[\\]<>\\u4e00-\\u9fff]+(?!\\[))|(?<looseBracket>[<>\\[\\]\\{\\}])",
    )
    override val logger = Logger(CoreScope.loggerConfig(), "Core - ChineseParser")

    /**
     * Compares start offsets only; with the stable sortWith in parseLemmas, tokens sharing a start
     * keep the order in which they were added.
     */
    private class ReadingComparator : Comparator<Token2> {
        override fun compare(a: Token2, b: Token2): Int {
            val aStart = a.start
            val bStart = b.start

            return compareValues(aStart, bStart)
        }
    }

    /**
     * Greedy longest-match segmentation of one Chinese run, consuming it completely with start
     * offsets advancing by each match length. For example, with "中国人" where only "中国" is known, it
     * yields "中国" at initialStart and then "人" at initialStart + 2.
     */
    private fun segmentWithDictionary(
        dictionary: Map<String, List<Term>>,
        chineseText: String,
        initialStart: Int
    ): List<Token2> {
        val words = mutableListOf<Token2>()
        var remainingText = chineseText
        var currentStart = initialStart

        while (remainingText.isNotEmpty()) {
            var bestMatch: String
            var readings: List<Term>
            var matchLength = maxWordLength

            bestMatch = remainingText.take(matchLength)
            readings = dictionary[bestMatch] ?: listOf()

            // Shorten the candidate until the dictionary knows it or a single character is left
            while (readings.isEmpty() && bestMatch.length != 1) {
                bestMatch = bestMatch.dropLast(1)
                readings = dictionary[bestMatch] ?: listOf()
            }

            // Only a single leftover character can be unrecognized, because shortening stops at
            // length 1.
            val unrecognized = readings.isEmpty()

            if (readings.isNotEmpty()) {
                readings = assignVariants(readings, bestMatch)
            } else {
                // The placeholder term uses the same "simplified traditional" shape that
                // assignVariants splits, with the character on both sides, and counts as both
                // forms.
                readings = listOf(
                    Term(
                        "$bestMatch $bestMatch",
                        "",
                        cnCharForm = ChineseCountMode.Both
                    )
                )
            }

            words.add(
                Token2(
                    surface = bestMatch,
                    start = currentStart,
                    terms = readings,
                    unrecognized = unrecognized
                )
            )

            remainingText = remainingText.drop(bestMatch.length)
            currentStart += bestMatch.length
        }

        return words
    }

    /**
     * Decides the character form from the first term only and writes that same form onto every
     * term; terms are changed in place and the same list is returned. For first term "国 國" and
     * match "國" the form is Traditional; for "中 中", or when neither half equals the match, it is
     * Both.
     */
    private fun assignVariants(
        readings: List<Term>,
        bestMatch: String
    ): List<Term> {
        var variant: ChineseCountMode? = null

        for (term in readings) {
            if (variant != null) {
                term.cnCharForm = variant
                continue
            }

            // The term string must contain a space; with fewer than two parts the destructuring
            // throws.
            val (simp, trad) = term.term.split(" ")
            val bothmatch = simp == trad
            variant = when {
                !bothmatch && simp == bestMatch -> ChineseCountMode.Simplified
                !bothmatch && trad == bestMatch -> ChineseCountMode.Traditional
                else -> ChineseCountMode.Both
            }
            term.cnCharForm = variant
        }

        return readings
    }

    /**
     * Lazy sequence of successive non-overlapping matches that ends when next() returns null;
     * characters matched by no alternative are skipped.
     */
    private fun matchTokens(text: String): Sequence<MatchResult> {
        return generateSequence(tokenPattern.find(text)) {
            it.next()
        }
    }

    override suspend fun findLexeme(index: Int, s: String): List<Token2> {
        return listOf()
    }

    override suspend fun parseWords(contents: List<String>): List<String> {
        val lemmas = parseLemmas(contents)
        return parseClauses(lemmas)
    }

    override suspend fun parseLemmas(contents: List<String>): List<List<Token2>> {
        val tokens = mutableListOf<MutableList<Token2>>()

        // These three lists are parallel: entry i holds a Chinese run, its offset in its line and
        // the line index, so results can be routed back after the batched lookup.
        val dicFallbacks = mutableListOf<String>()
        val textOffsets = mutableListOf<Int>()
        val lineFallbacks = mutableListOf<Int>()

        val totalLines = contents.size

        for (line in 0 until totalLines) {
            val text = contents[line]
            val matches = matchTokens(text)
            tokens.add(mutableListOf<Token2>())

            // Offsets restart at 0 on every line and grow only by Chinese and other text; a tag
            // takes the current offset without advancing it, so it shares its start with the token
            // after it.
            var offset = 0

            for (match in matches) {
                val html = match.groups[1]?.value
                val chinese = match.groups[2]?.value
                // Stray brackets from group 4 are treated like other text.
                val other = match.groups[3]?.value ?: match.groups[4]?.value

                when {
                    html != null -> {
                        tokens[line].add(
                            Token2(
                                surface = html,
                                start = offset,
                                terms = listOf(),
                                html = true
                            )
                        )
                    }
                    chinese != null -> {
                        dicFallbacks.add(chinese)
                        textOffsets.add(offset)
                        lineFallbacks.add(line)
                        offset += chinese.length
                    }
                    other != null -> {
                        tokens[line].add(
                            Token2(
                                surface = other,
                                start = offset,
                                terms = listOf()
                            )
                        )
                        offset += other.length
                    }
                }
            }
        }

        val dicTokens = computeDictionaryEntries(dicFallbacks, textOffsets)

        // dicTokens holds one list per collected run, in collection order, so its index matches
        // lineFallbacks.
        for ((index, dicToken) in dicTokens.withIndex()) {
            val line = lineFallbacks[index]
            tokens[line].addAll(dicToken)
        }

        // Dictionary tokens were appended after tags and text, so sorting restores text order; a
        // tag at start 0 stays ahead of a Chinese word at start 0 because it was added first.
        for (clause in tokens) {
            if (clause.size > 1)
                clause.sortWith(ReadingComparator())
        }

        return tokens.toList()
    }

    /**
     * Each line becomes its token surfaces concatenated, a recognized token followed by
     * "[reading;pos...]" listing all its terms joined by separator(); tags, other text and
     * unrecognized characters appear bare.
     */
    override suspend fun parseClauses(lemmas: List<List<Token2>>): List<String> {
        val annotatedClauses = mutableListOf<String>()

        for (lemma in lemmas) {
            val clauseDetails = mutableListOf<String>()
            for (token in lemma) {
                val features: String
                val properties = mutableListOf<String>()

                if (!token.unrecognized && token.terms.isNotEmpty()) {
                    for (reading in token.terms) {
                        properties.add("${reading.surfaceReading};${reading.pos}")
                    }
                }

                features = if (properties.isNotEmpty())
                    "[${properties.joinToString(separator())}]"
                else
                    ""

                clauseDetails.add("${token.surface}$features")
            }

            annotatedClauses.add(clauseDetails.joinToString(""))
        }

        return annotatedClauses
    }

    /**
     * Builds one list of distinct words per line from each token's first term; tokens without
     * terms are dropped. A repeated term and reading increments occurrences on the first entry,
     * which keeps the first surface seen.
     */
    override suspend fun parseSentences(lines: List<String>): List<List<WordToken>> {
        val lemmas = parseLemmas(lines)
        val sentences = mutableListOf<MutableList<WordToken>>()

        for (lemma in lemmas) {
            val existing = mutableMapOf<String, Int>()
            val wordTokenSentence = mutableListOf<WordToken>()

            for (token in lemma) {
                val term = if (token.terms.isNotEmpty())
                    token.terms[0]
                else if (token.unrecognized)
                    Term(token.surface, "")
                else
                    null

                if (term != null) {
                    val key = term.term + term.reading
                    if (!existing.containsKey(key)) {
                        wordTokenSentence.add(
                            WordToken(
                                token.surface,
                                term.cnCharForm?.ordinal.toString(),
                                term.pos,
                                occurrences = 1
                            )
                        )
                        existing[key] = wordTokenSentence.size - 1
                    } else {
                        wordTokenSentence[existing[key]!!].occurrences += 1
                    }
                }
            }

            sentences.add(wordTokenSentence)
        }

        return sentences
    }

    /**
     * Batches dictionary access: every substring of 1 to maxWordLength characters starting
     * anywhere in any run becomes a key, all keys go to one lookupTerms call, and each run is then
     * segmented against that map. A run "中国人" gives six keys: 中国人, 中国, 中, 国人, 国, 人. A run of n ≤
     * maxWordLength characters gives n(n+1)/2 keys before deduplication across runs.
     */
    fun computeDictionaryEntries(
        chineseTexts: List<String>,
        initialStarts: List<Int>
    ): List<List<Token2>> {
        if (chineseTexts.size != initialStarts.size) {
            throw IllegalArgumentException("Sizes of chineseTexts and initialStarts must be the same")
        }

        val uniqueTerms = mutableMapOf<String, Int>()

        for ((i1, chineseText) in chineseTexts.withIndex()) {
            var remainingText = chineseText
            val currentStart = initialStarts[i1]

            while (remainingText.isNotEmpty()) {
                var bestMatch = remainingText.take(maxWordLength)
                while (bestMatch.isNotEmpty()) {
                    // Only the keys are read afterwards.
                    uniqueTerms[bestMatch] = maxWordLength.coerceAtLeast(
                        uniqueTerms[bestMatch] ?: 0
                    )
                    bestMatch = bestMatch.dropLast(1)
                }

                remainingText = remainingText.drop(1)
            }
        }

        val dictionaryEntries = lookupTerms(uniqueTerms.keys.toList())

        // The map keeps insertion order and zip pairs by position, so lookupTerms must return one
        // result per key in the order given; zip stops at the shorter list.
        val dictionary = uniqueTerms.keys.zip(dictionaryEntries).toMap()

        val result = chineseTexts.withIndex().map { (index, chineseText) ->
            segmentWithDictionary(
                dictionary = dictionary,
                chineseText = chineseText,
                initialStart = initialStarts[index]
            )
        }

        return result
    }
}

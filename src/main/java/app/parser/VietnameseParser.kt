/*
 * Turns lines of text into dictionary-annotated tokens. Each line is NFC-normalized and tokenized,
 * word tokens get candidate queries, and all distinct queries are looked up in one batch.
 * parseLemmas keeps the first candidate that has terms, skips the segments it covers and flags
 * tokens with no match as unrecognized. parseWords renders these tokens as "(surface)[terms]"
 * markup through parseClauses, while parseSentences reduces them to word counts per line.
 */
package app.parser

import co.touchlab.kermit.Logger
import app.sync.CoreScope
import app.sync.WordToken
import java.text.Normalizer

class VietnameseParser(lang: String) : DatabaseParser(lang) {
	override val logger = Logger(CoreScope.loggerConfig(), "Core - VietnameseParser")

	override suspend fun findLexeme(
		engineID: Int,
		lexeme: String,
	) = run<List<List<String>>> {
		lexemeQuery(engineID, lexeme)
	}

	override suspend fun parseWords(text: List<String>): List<String> = parseClauses(parseLemmas(text))

	override suspend fun parseLemmas(text: List<String>): List<List<Token2>> {
		val segmentLines = text.map { line ->
			val normalized = Normalizer.normalize(line, Normalizer.Form.NFC)
			val tokens = tokenize(normalized)
			tokens.mapIndexed { idx, token ->
				when (token) {
					is Token.Break -> ParseSegment.HTML(token.index, token.value)
					is Token.Whitespace, is Token.Ignore -> ParseSegment.Text(token.index, token.value)
					else -> ParseSegment.Syntax(token.index, token.value,
						collectCandidates(tokens.subList(idx, tokens.size)))
				}
			}
		}
		// Every distinct candidate query is looked up in a single batch.
		val uniqueQueries = segmentLines.flatten().asSequence()
			.filterIsInstance<ParseSegment.Syntax>()
			.flatMap { it.queries }
			.map { it.query }
			.distinct()
			.toList()
		// Results are paired with queries by position, so lookupTerms must return one list per
		// query, in the same order.
		val termMap = lookupTerms(uniqueQueries).mapIndexed { i, terms -> uniqueQueries[i] to terms }.toMap()
		return segmentLines.map { segments ->
			// Segments covered by a matched multi-token candidate are skipped.
			var skip = 0
			segments.mapNotNull { segment ->
				if (skip > 0) {
					// With a reach of 2, the next two segments after the match are each consumed
					// here.
					skip--
					null
				} else when (segment) {
					is ParseSegment.Text -> Token2(segment.text, segment.index, emptyList())
					is ParseSegment.HTML -> Token2(segment.text, segment.index, emptyList(), html = true)
					is ParseSegment.Syntax -> {
						// We can resolve the first candidate that has terms
						var found: Token2? = null
						for (candidate in segment.queries) {
							val terms = termMap[candidate.query]
							if (!terms.isNullOrEmpty()) {
								// Segments map one-to-one to tokens, so the next reach
								// segments, whitespace included, are dropped.
								skip = candidate.reach
								found = Token2(candidate.text, segment.index, terms)
								break
							}
						}
						// With no matching candidate, the start text becomes its own term with an
						// empty second field and is flagged unrecognized.
						found ?: Token2(segment.startText, segment.index, listOf(Term(segment.startText, "")), unrecognized = true)
					}
				}
			}
		}
	}

	override suspend fun parseClauses(text: List<List<Token2>>): List<String> {
		return text.map { tokens ->
			tokens.joinToString("") { token ->
				if (!token.unrecognized && !token.html && token.terms.isNotEmpty()) {
					// Empty fields are dropped, so a term "an" with pos "v" and no gender or
					// reading gives "an,v".
					val terms = token.terms.joinToString(separator()) { term ->
						listOf(term.term, term.pos, term.gender, term.reading)
							.filter { it.length > 0 }
							.joinToString(",")
					}
					"(${token.surface})[$terms]"
				} else token.surface
			}
		}
	}

	override suspend fun parseSentences(text: List<String>): List<List<WordToken>> {
		return parseLemmas(text).map { tokens ->
			val wordIndexMap = mutableMapOf<String, Int>()
			val words = mutableListOf<WordToken>()
			for (token in tokens) {
				val term = when {
					// Only the first term counts, and unrecognized surfaces still count as words.
					token.terms.isNotEmpty() -> token.terms[0]
					token.unrecognized -> Term(token.surface, "")
					else -> null
				}
				if (term != null) {
					// Term and reading are joined without a separator to form the key.
					val key = term.term + term.reading
					if (!wordIndexMap.containsKey(key)) {
						words.add(WordToken(term.term, term.reading, term.pos, 1))
						wordIndexMap[key] = words.size - 1
						continue
					}
					// Repeated words only raise the count of their first entry.
					words[wordIndexMap[key]!!].occurrences++
				}
			}
			words
		}
	}
}

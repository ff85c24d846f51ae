/*
 * Splits sentences into offset-tagged tokens for Latin-alphabet text and attaches dictionary terms
 * to each word. parseLemmas tokenizes and then makes one batched lookupTerms call. parseWords
 * renders its output as annotated strings through parseClauses, and parseSentences reduces it to
 * word counts per sentence.
 */
package app.parser

import app.sync.CoreScope
import co.touchlab.kermit.Logger
import app.sync.WordToken

// The detail shown after term and pos: the grammatical gender, which English words lack, so for
// English the reading (pronunciation) stands there.
private val Term.detail get() = gender
private val Term.englishDetail get() = reading

class EuropeanParser(lang: String) : DatabaseParser(lang) {

  private val log = Logger(CoreScope.loggerConfig(), "Core - EuropeanParser")

  override val logger: Logger
    get() = log

  override suspend fun findLexeme(id: Int, term: String) = lexemeQuery(id, term)

  override suspend fun parseWords(sentences: List<String>): List<String> =
    parseClauses(parseLemmas(sentences))

  /**
   * Alternatives are tried in order: a whole markup tag, a run of ASCII or Latin-1 letters, a run
   * of whitespace and the listed punctuation, any other run, then a stray angle bracket. Together
   * they cover every character, so the surfaces rejoin to the cleaned sentence.
   */
  private val tokenPattern = Regex(
    "(<[^<>]*>)|([A-Za-zÀ-ÖØ-öø-ÿ]+)|([\\s\\[\\]\\-?,.\"'!¡¿]+)|([^A-Za-zÀ-ÖØ-öø-ÿ\\s\\[\\]\\-?,.\"'!¡¿<>]+)|([<>])"
  )

  // Walks all matches in order, starting from the first one
  private fun tokenize(s: String) = generateSequence(tokenPattern.find(s)) { it.next() }

  override suspend fun parseLemmas(sentences: List<String>): List<List<Token2>> {
    val words = arrayListOf<String>() // Nonempty words
    val wordPos = arrayListOf<Pair<Int, Int>>() // Positions of nonempty words
    val result = List(sentences.size) { arrayListOf<Token2>() }
    sentences.forEachIndexed { si, s ->
      val sentOut = result[si]
      // Offset of the next token; markup tags do not advance it
      var start = 0
      // Soft hyphens, both as entity and as character, are removed before matching so they neither
      // split a word nor shift offsets.
      tokenize(s.replace("&shy;", "").replace("\u00ad", "")).forEach { m ->
        val (h, word, space, rest, delim) = m.destructured
        when {
          h.isNotEmpty() -> sentOut.add(Token2(h, start, emptyList(), html = true))
          word.isNotEmpty() -> {
            words += word.lowercase()
            // Records where this word token sits so its terms can be patched in after the lookup;
            // for "Ciao, mondo" the pairs are (0,0) and (0,2).
            wordPos += si to sentOut.size
            sentOut += Token2(word, start, emptyList(), unrecognized = true)
            start += word.length
          }
          space.isNotEmpty() -> {
            sentOut += Token2(space, start, emptyList())
            start += space.length
          }
          rest.isNotEmpty() -> {
            sentOut += Token2(rest, start, emptyList())
            start += rest.length
          }
          delim.isNotEmpty() -> {
            sentOut += Token2(delim, start, emptyList())
            start += delim.length
          }
        }
      }
    }

    // Results are read by word index, one list per entry of words. An empty result counts as a
    // failed query and leaves every word unrecognized with no terms.
    val terms = lookupTerms(words)
    if (terms.isEmpty()) {
      log.e("Failed to get terms for all words because it failed to query parser database.")
      log.e { "Tried to query words: $words" }
      return result
    }

    wordPos.forEachIndexed { wi, (si, ti) ->
      val w = terms[wi]
      var u = w.isEmpty()
      // A word with no terms gets a placeholder term built from its lowercased form and stays
      // unrecognized.
      result[si][ti] = result[si][ti].copy(terms = if (u) listOf(Term(words[wi], "")) else w, unrecognized = u)
    }

    return result
  }

  override suspend fun parseClauses(tokens: List<List<Token2>>) =
    tokens.map {
      // Recognized words get bracketed term,pos,detail entries joined by separator(), for example
      // mondo[mondo,NOUN,m].
      it.joinToString("") { word ->
        val terms = if (word.unrecognized || word.terms.isEmpty()) ""
        else word.terms.map { term ->
          "${term.term},${term.pos}," + (if (getLanguage() == "en") term.englishDetail else term.detail)
        }.joinToString(separator()).let { "[$it]" }
        word.surface + terms
      }
    }

  override suspend fun parseSentences(sentences: List<String>): List<List<WordToken>> {
    val parsed = parseLemmas(sentences)
    val wordTokens = arrayListOf<List<WordToken>>()

    parsed.forEach {
      val allWords = LinkedHashMap<String, Int>()
      val list = ArrayList<WordToken>()
      it.forEach { token ->
        val chosen = when {
          token.terms.isNotEmpty() -> token.terms[0]
          token.unrecognized -> Term(token.surface, "")
          else -> null
        }
        chosen?.let { term ->
          if (allWords.containsKey(term.term + term.reading))
            list[allWords[term.term + term.reading]!!].occurrences++
          else {
            list.add(WordToken(term.term, term.reading, term.pos, 1))
            allWords[term.term + term.reading] = list.size - 1
          }
        }
      }
      wordTokens.add(list)
    }
    return wordTokens
  }
}

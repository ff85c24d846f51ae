/*
 * Breaks text into typed tokens and builds lookup queries from the start of a token list. tokenize
 * scans left to right, and at each position the first pattern matching exactly there wins. An HTML
 * tag becomes a Break, a run of Latin, Greek or Cyrillic letters a Text, and a run of spaces a
 * Whitespace. Soft hyphens become an Ignore, and any other single character a Semantic. Indexes
 * are shifted by textOffset so they point into the caller's text, and collectCandidates turns such
 * a list into prefix queries.
 */
package app.parser

import java.util.Locale

private val htmlTagPattern = Regex("<[^>]*>")
private val hanCharPattern =
    Regex("([\\u4e00-\\u9fff\\u3400-\\u4dbf\\ufa0e\\ufa0f\\ufa11\\ufa13\\ufa14\\ufa1f\\ufa21\\ufa23\\ufa24\\ufa27\\ufa28\\ufa29\\u3006\\u3007]|[\\ud840-\\ud868\\ud86a-\\ud879\\ud880-\\ud887][\\udc00-\\udfff]|\\ud869[\\udc00-\\udedf\\udf00-\\udfff]|\\ud87a[\\udc00-\\udfef]|\\ud888[\\udc00-\\udfaf])([\\ufe00-\\ufe0f]|\\udb40[\\udd00-\\uddef])?")
private val latinWordPattern =
    Regex("[A-Za-zÀ-ÖØ-öø-ÿĀ-ſƀ-ɏͰ-ϿЀ-ӿԀ-ԯḀ-ỿⱠ-Ɀ]+")
private val spacePattern = Regex("[ ]+")
private val softHyphenPattern = Regex("(?:&shy;|\\u00AD)+")

/**
 * tokens must not be empty. For Text("New",0), Whitespace("  ",3), Text("York",5) it returns "New
 * York" (reach 2, endIndex 9), then "new york", "New" (reach 0, endIndex 3) and "new".
 */
fun collectCandidates(tokens: List<Token>, maxLookahead: Int = 9): List<LookaheadQuery> {
    val results = mutableListOf<LookaheadQuery>()
    val first = tokens[0]
    if (first !is Token.Text && first !is Token.Semantic) {
        return results
    }

    // The limit counts every token, including whitespace and soft hyphens removed below.
    val relevant = tokens.take(maxLookahead).takeWhile { it !is Token.Break }
    // Dropping Ignore tokens rejoins split words: Text("ex"), Ignore, Text("ample") gives the
    // query "example".
    val filtered = relevant.filter { it !is Token.Ignore }
    val trimmed = filtered.dropLastWhile { it is Token.Whitespace }

    // Longest candidates first, each ending on a word or a single character
    for ((index, token) in trimmed.withIndex().reversed()) {
        if (token !is Token.Text && token !is Token.Semantic) {
            continue
        }
        val slice = trimmed.slice(0..index)
        val source = slice.joinToString(separator = "") { tokenText(it) }
        // reach counts positions in the filtered list, not in tokens. endIndex is the end of the
        // last token in the caller's text coordinates.
        results.add(
            LookaheadQuery(
                text = source,
                query = source,
                reach = index,
                endIndex = token.index + token.value.length
            )
        )
        // Locale.ROOT keeps lowercasing independent of the device locale; the extra query is added
        // only when the case actually changes.
        val lowerSource = source.lowercase(Locale.ROOT)
        if (lowerSource != source) {
            results.add(
                LookaheadQuery(
                    text = source,
                    query = lowerSource,
                    reach = index,
                    endIndex = token.index + token.value.length
                )
            )
        }
    }

    return results
}

/**
 * A whitespace run of any length counts as one space in a query.
 */
private fun tokenText(token: Token): CharSequence {
    return when (token) {
        is Token.Whitespace -> " "
        else -> token.value
    }
}

fun tokenize(text: String, textOffset: Int = 0): List<Token> {
    val tokens = mutableListOf<Token>()
    var index = 0

    // The order of the tests settles overlaps; the else branch always advances by one, so the loop
    // ends.
    while (index < text.length) {
        when {
            // An unclosed "<" does not match and falls through to a single Semantic character.
            htmlTagPattern.matchAt(text, index) != null -> {
                val html = htmlTagPattern.matchAt(text, index)!!
                tokens.add(Token.Break(html.value, textOffset + index))
                index += html.value.length
            }
            latinWordPattern.matchAt(text, index) != null -> {
                val word = latinWordPattern.matchAt(text, index)!!
                tokens.add(Token.Text(word.value, textOffset + index))
                index += word.value.length
            }
            // Only the ASCII space counts as whitespace here; tabs and newlines become Semantic
            // tokens.
            spacePattern.matchAt(text, index) != null -> {
                val space = spacePattern.matchAt(text, index)!!
                tokens.add(Token.Whitespace(space.value, textOffset + index))
                index += space.value.length
            }
            // "&" is not a letter, so the "&shy;" entity reaches this test and is ignored just
            // like U+00AD.
            softHyphenPattern.matchAt(text, index) != null -> {
                val softHyphen = softHyphenPattern.matchAt(text, index)!!
                tokens.add(Token.Ignore(softHyphen.value, textOffset + index))
                index += softHyphen.value.length
            }
            else -> {
                val character = text.substring(index, index + 1)
                tokens.add(Token.Semantic(character, textOffset + index))
                index += 1
            }
        }
    }

    return tokens
}

/*
 * Splits parsed input into HTML, plain-text and syntax segments, each exposing its index as the
 * shared position.
 */
package app.parser

sealed class ParseSegment(val position: Int) {
    data class HTML(val index: Int, val text: String) : ParseSegment(index)

    data class Syntax(val index: Int, val startText: String, val queries: List<LookaheadQuery>) : ParseSegment(index)

    data class Text(val index: Int, val text: String) : ParseSegment(index)
}

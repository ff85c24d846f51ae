/*
 * Immutable value grouping a text and query with reach and end index.
 */
package app.parser

data class LookaheadQuery(
    val text: String,
    val query: String,
    val reach: Int,
    val endIndex: Int,
)

/*
 * Serializable holder for a word, its reading and its suffix.
 */
package app.parser

import kotlinx.serialization.Serializable

@Serializable
data class WordParts(
	val word: String,
	val wordReading: String,
	val wordSuffix: String,
)

/*
 * Holds one parsed term as a serializable record where only the term text and part of speech are
 * required, and the remaining text fields default to empty strings.
 */
package app.parser

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("io.rendalia.srscore.parsing.Term")
data class Term(
    val term: String,
    val pos: String,
    val reading: String = "",
    val gender: String = "",
    val variant: String = "",
    val conjugation: String = "",
    val surfaceReading: String = "",
    val pitches: MutableList<String> = mutableListOf(),
    var cnCharForm: ChineseCountMode? = null,
    val wordParts: WordParts? = null
)

/*
 * Serializable word made of dictionary form, secondary and part of speech; data class equality
 * compares all three.
 */
package app.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("io.rendalia.srscore.Word")
public data class Word(
    val dictForm: String,
    val secondary: String,
    val partOfSpeech: String,
)

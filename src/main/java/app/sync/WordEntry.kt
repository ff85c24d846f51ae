/*
 * Serializable word record with dictionary form, secondary, part of speech, language, Long fields
 * and a nullable KnownStatus.
 */
package app.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("io.rendalia.srscore.WordEntry")
data class WordEntry(
    val dictForm: String,
    val secondary: String,
    val partOfSpeech: String,
    val language: String,
    val mod: Long,
    val serverMod: Long,
    val del: Long,
    val knownStatus: KnownStatus?,
    val hasCard: Long,
    val tracked: Long,
    val created: Long
)

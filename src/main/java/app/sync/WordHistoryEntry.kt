/*
 * Serializable record of one word's history entry: dictionary form, secondary text, part of
 * speech, language, mod and day values, known status and origin.
 */
package app.sync

@kotlinx.serialization.Serializable
@kotlinx.serialization.SerialName("io.rendalia.srscore.WordHistoryEntry")
data class WordHistoryEntry(
    val dictForm: String,
    val secondary: String,
    val partOfSpeech: String,
    val language: String,
    val mod: Long,
    val day: Long,
    val knownStatus: KnownStatus,
    val origin: Origin,
)

package app.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Per-word information: its dictionary form and secondary form, the part of speech, the
 *  language it belongs to, its known status, and whether it has a card, is tracked, is
 *  learning material or is a legacy entry. */
@Serializable
@SerialName("io.rendalia.srscore.WordInfo")
data class WordInfo(
    val dictForm: String,
    val secondary: String,
    val partOfSpeech: String,
    val language: String,
    val knownStatus: app.sync.KnownStatus,
    val hasCard: Boolean = false,
    val tracked: Boolean,
    val isLearningMaterial: Boolean = false,
    val isLegacy: Boolean = false)

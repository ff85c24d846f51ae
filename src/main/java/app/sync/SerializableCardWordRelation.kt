/*
 * Serializable record linking a card to a word's dictionary form, part of speech and language.
 * When del, seedMod, seedDel or isSeed are absent, they default to zero or false.
 */
package app.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("io.rendalia.srscore.SerializableCardWordRelation")
data class SerializableCardWordRelation(
    val mod: Long,
    val serverMod: Long,
    val del: Long = 0,
    val seedMod: Long = 0,
    val seedDel: Long = 0,
    val isSeed: Boolean = false,

    val cardId: Long,
    val dictForm: String,
    val secondary: String,
    val partOfSpeech: String,
    val language: String,
    val isTargetWord: Boolean,
    val occurrences: Long,
)

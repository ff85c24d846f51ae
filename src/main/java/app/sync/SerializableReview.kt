/*
 * Review record for kotlinx.serialization, where only del has a default and so may be absent when
 * decoding.
 */
package app.sync

import kotlinx.serialization.Serializable

@Serializable
data class SerializableReview(
    val id: Long,
    val mod: Long,
    val serverMod: Long,
    val del: Long = 0,
    val day: Long,
    val interval: Double,
    val factor: Double,
    val cardId: Long,
    val deckId: Long,
    val duration: Double,
    val type: Long,
    val lapseIndex: Long,
)

/*
 * Serializable payload naming a file to play, where isAutoplay falls back to false when the field
 * is omitted.
 */
package app.model

import kotlinx.serialization.Serializable

@Serializable
data class PlayAudioPayload(
    val fileId: String,
    val isAutoplay: Boolean = false,
)

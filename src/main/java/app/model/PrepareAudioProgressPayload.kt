/*
 * Serializable payload pairing a URL with a required isWaiting flag, where neither field has a
 * default.
 */
package app.model

import kotlinx.serialization.Serializable

@Serializable
data class PrepareAudioProgressPayload(
    val url: String,
    val isWaiting: Boolean,
)

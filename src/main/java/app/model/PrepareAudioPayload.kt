/*
 * Serializable payload carrying one required URL string, with no default or validation.
 */
package app.model

import kotlinx.serialization.Serializable

@Serializable
data class PrepareAudioPayload(
    val url: String,
)

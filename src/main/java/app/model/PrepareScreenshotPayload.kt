/*
 * Serializable payload holding one required URL string, with no default value.
 */
package app.model

import kotlinx.serialization.Serializable

@Serializable
data class PrepareScreenshotPayload(
    val url: String,
)

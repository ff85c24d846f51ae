/*
 * Pairs a Video with a Capture; both lack defaults, so decoding requires each.
 */
package app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.rendalia.shared.app.model.StartRecordingPayload")
data class StartRecordingPayload(
    val video: Video,
    val capture: Capture
)

/*
 * Describes a video by URL plus Long start and end times, all required when decoding.
 */
package app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.rendalia.shared.app.model.Video")
data class Video(
    val url: String,
    val startTime: Long,
    val endTime: Long
)

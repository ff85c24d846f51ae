package app.model

import kotlinx.serialization.Serializable

/**
 * GENERATE_SUBTITLES: the two sides the subtitles are made for; both must be present.
 */
@Serializable
data class GenerateSubtitlesPayload(
    val front: String,
    val back: String,
)

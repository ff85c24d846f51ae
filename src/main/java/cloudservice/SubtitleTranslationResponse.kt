/*
 * Serializable reply pairing translated subtitle text with its token and cost metrics; both fields
 * are required.
 */
package cloudservice

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("io.rendalia.srscore.cloudService.SubtitleTranslationResponse")
data class SubtitleTranslationResponse(
    val translatedSubtitles: String,
    val metrics: TranslationMetrics,
)

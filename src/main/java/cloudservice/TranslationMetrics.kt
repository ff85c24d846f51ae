/*
 * Serializable input and output token counts plus cost, nested inside the subtitle translation
 * response.
 */
package cloudservice

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("io.rendalia.srscore.cloudService.TranslationMetrics")
data class TranslationMetrics(
    val inputTokens: Int,
    val outputTokens: Int,
    val cost: Double
)

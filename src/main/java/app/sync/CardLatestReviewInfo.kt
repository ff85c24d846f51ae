/*
 * Serializable holder of four Long review values, encoded under a fixed serial name.
 */
package app.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("io.rendalia.srscore.CardLatestReviewInfo")
data class CardLatestReviewInfo(
    val created: Long,
    val learned: Long,
    val passed: Long,
    val failed: Long
)

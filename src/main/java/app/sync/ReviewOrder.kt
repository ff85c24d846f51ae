/*
 * Serializable review ordering choice, each constant carrying a private integer code.
 */
package app.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("io.rendalia.srscore.ConfigReviewOrder")
enum class ReviewOrder(private val value: Int) {
    REVIEW(0),
    NEW(1),

}

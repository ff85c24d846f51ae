package app.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Result of affiliate eligibility check
 */
@Serializable
@SerialName("io.rendalia.srscore.AffiliateEligibilityResult")
data class AffiliateEligibilityResult(
    val eligibilityStatus: AffiliateEligibilityStatus,
    val userSubscriptionStatus: UserSubscriptionStatus? = null,
    val prePurchaseAffiliateCode: String? = null,
    val oraCode: String? = null
)

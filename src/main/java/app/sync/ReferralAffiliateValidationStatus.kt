/*
 * Serializable three-constant enum, encoded under a fixed serial name rather than its class name.
 */
package app.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("io.rendalia.srscore.ReferralAffiliateValidationStatus")
enum class ReferralAffiliateValidationStatus {
    REFERRAL,
    AFFILIATE,
    INVALID,
}

/*
 * Referral or affiliate code with redemption state, creation time and optional expiry, both Unix
 * milliseconds, serialized under a fixed name.
 */
package app.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("io.rendalia.srscore.ReferralInfo")
data class ReferralInfo(
    val referralOrAffiliateCode: String,
    val isAffiliate: Boolean,
    val isRedeemed: Boolean,
    val createdAtUnixMillis: Long,
    val expiresAtUnixMillis: Long?
)

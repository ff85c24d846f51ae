package app.user

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * ReferralNone always has a null payload, and the other variants accept any payload, including
 * null.
 */
@Serializable sealed class ReferralState(val payload: Instant?) {
    /**
     * Both affiliate and partner referrals carry an affiliateCode.
     */
    class AffiliateReferral(val affiliateCode: String, payload: Instant?) : ReferralState(payload)
    class PartnerReferral(val affiliateCode: String, payload: Instant?) : ReferralState(payload)
    object ReferralNone : ReferralState(null)
    /** Has referred others (given at least one referral) without a referral of its own. */
    object Referrer : ReferralState(null)
    class ReferralGranted(payload: Instant?) : ReferralState(payload)
    class ReferralPending(payload: Instant?) : ReferralState(payload)
}

/**
 * The state of the user's own referral: none without one, an affiliate referral for an affiliate
 * code, granted once redeemed, else pending; the payload is when it expires.
 */
fun referralStateOf(info: app.sync.ReferralInfo?, givenReferralCount: Int): ReferralState? {
    if (info == null) return null
    val expires = info.expiresAtUnixMillis?.let { Instant.fromEpochMilliseconds(it) }
    return when {
        info.isAffiliate -> ReferralState.AffiliateReferral(info.referralOrAffiliateCode, expires)
        info.isRedeemed -> ReferralState.ReferralGranted(expires)
        else -> ReferralState.ReferralPending(expires)
    }
}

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
    class ReferralGranted(payload: Instant?) : ReferralState(payload)
    class ReferralPending(payload: Instant?) : ReferralState(payload)
}

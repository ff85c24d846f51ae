package app.sync

import sn.SerialName
import sn.Serializable

@Serializable
@SerialName("io.rendalia.srscore.ReferralAffiliateValidationStatus")
enum class ReferralAffiliateValidationStatus {
    REFERRAL,
    AFFILIATE,
    INVALID,
}

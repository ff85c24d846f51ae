/*
 * Serializable enum of ten eligibility outcomes; kotlinx.serialization encodes each by its
 * constant name under the fixed serial name, so renaming a constant changes the encoded form.
 */
package app.sync

@kotlinx.serialization.Serializable
@kotlinx.serialization.SerialName("io.rendalia.srscore.AffiliateEligibilityStatus")
enum class AffiliateEligibilityStatus {
    FTU_SHOW_OFFER,
    EFTU_SHOW_OFFER_NO_ATTRIBUTION,
    EFTU_HAS_PPA_MATCHING_CSA,
    SU_WAS_EFTU_NO_ORA_HAS_PPA_MATCHING_CSA,
    SU_HAS_ORA_MATCHING_CSA,
    SU_HAS_ORA_DIFFERENT_CSA,
    SU_NO_ORA_SHOW_OFFER,
    ESU_SHOW_OFFER_NO_ATTRIBUTION,
    LIFETIME_INELIGIBLE,
    NOT_APPLICABLE,
}

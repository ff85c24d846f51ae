/*
 * Serializable subscription record holding validity status, interval text, an optional renewal
 * date, a required expiry, and the billing platform with its link. It also holds a referral state
 * that defaults to null when the field is absent.
 */
package app.user

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable data class Subscription(
	val validityStatus: Subscription.ValidityStatus,
	val interval: String,
	val renewalDate: Instant?,
	val expiry: Instant,
	val platform: Subscription.Platform,
	val referralState: ReferralState? = null) {

	@Serializable data class Platform(
		val name: Platform.PlatformName,
		val link: String) {

		enum class PlatformName {
			UNKNOWN,
			PATREON,
			STRIPE
		}
	}

	enum class ValidityStatus {
		ALPHA,
		BETA,
		FREE_TRIAL,
		FREE_TRIAL_EXPIRED,
		EXPIRED
	}
}

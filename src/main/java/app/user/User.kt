/*
 * User profile holding subscription and token metadata; plan maps the subscription's five validity
 * statuses onto four tiers.
 */
package app.user

data class User(
	val uid: String,
	val displayName: String,
	val photoUrl: String,
	val email: String,
	val isEmailVerified: Boolean,
	val subscription: Subscription,
	val meta: IdTokenInfo,
	val isPatreonConnected: Boolean) {

	val plan: PlanTier
		get() {
			return when (subscription.validityStatus) {
				Subscription.ValidityStatus.ALPHA -> PlanTier.ALPHA
				Subscription.ValidityStatus.BETA -> PlanTier.BETA
				Subscription.ValidityStatus.FREE_TRIAL -> PlanTier.FREE_TRAIL
				// Expired and expired free trial both map to EXPIRED, so plan cannot tell them
				// apart.
				Subscription.ValidityStatus.EXPIRED, Subscription.ValidityStatus.FREE_TRIAL_EXPIRED -> PlanTier.EXPIRED
			}
		}

	enum class PlanTier {
		ALPHA,
		BETA,
		FREE_TRAIL,
		EXPIRED
	}
}

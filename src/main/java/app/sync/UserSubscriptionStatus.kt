/*
 * Lists subscription states under a fixed serial name: free trial, active monthly, yearly or
 * lifetime plans, expired trial or subscription, and UNKNOWN.
 */
package app.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("io.rendalia.srscore.UserSubscriptionStatus")
enum class UserSubscriptionStatus {
    FREE_TRIAL,
    ACTIVE_STANDARD_MONTHLY,
    ACTIVE_STANDARD_YEARLY,
    ACTIVE_EARLY_ACCESS_MONTHLY,
    ACTIVE_EARLY_ACCESS_YEARLY,
    ACTIVE_LIFETIME,
    EXPIRED_FREE_TRIAL,
    EXPIRED_SUBSCRIPTION,
    UNKNOWN,
    ;

    companion object {}
}

/*
 * Derived subscription checks and platform parsing. Lifetime means the interval is exactly
 * "lifetime". Only the exact strings "stripe" and "patreon" map to known platforms; anything else
 * maps to UNKNOWN.
 */
package app.user

internal val Subscription.isLifetime: Boolean
    get() = interval == "lifetime"

internal val Subscription.isFreeTrial: Boolean
    get() = validityStatus === Subscription.ValidityStatus.FREE_TRIAL

internal fun String.toPlatformName(): Subscription.Platform.PlatformName {
    return if (this == "stripe") {
        Subscription.Platform.PlatformName.STRIPE
    } else if (this == "patreon") {
        Subscription.Platform.PlatformName.PATREON
    } else {
        Subscription.Platform.PlatformName.UNKNOWN
    }
}

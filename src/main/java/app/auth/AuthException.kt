/*
 * Defines a sealed set of sign-in failures, each a singleton with a fixed user-facing message, so
 * a when can cover every case.
 */
package app.auth

sealed class AuthException private constructor(message: String) : Exception(message) {
    object InvalidCredentialsException : AuthException("Invalid credentials")
    object ServerUnavailableException : AuthException(
        "Server not responding, please check your connection"
    )

    object RateLimitedException : AuthException("Too many requests, please try again later")
    object EmailNotVerifiedException : AuthException("User email is not verified")

    /**
     * Sign-in raises this only on an early-access build, for a user whose plan is not alpha.
     */
    object AlphaAccessRequiredException :
        AuthException("User is not alpha, alpha access required to login")

    object SubscriptionExpiredException : AuthException(
        "User subscription is expired, an active subscription is required to login"
    )
}

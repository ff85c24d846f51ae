/*
 * Two singleton sync failures with fixed messages; the private constructor keeps subclasses to
 * those nested here.
 */
package app.auth

sealed class SyncException private constructor(message: String): Exception(message) {
    object OfflineExpiryException : SyncException(
        message = "Account is possibly expired. We can't tell for sure because the user is offline."
    )

    object ClockRewindException : SyncException(
        message = "Device time has gone backwards."
    )
}

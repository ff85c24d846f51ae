/*
 * Defines a sealed hierarchy of exceptions in which each case carries a fixed slash-separated
 * category/reason code alongside a readable message. Nested sealed classes group auth, expiry and
 * log failures, so a `when` over any group can be exhaustive. Cases with a fixed message are
 * singleton objects, while cases whose message varies are classes taking it as a parameter.
 */
package app.sync

/**
 * `code` is exposed for matching in code, while the message is handed to the Exception base and is
 * read back through its `message` property.
 */
sealed class AppError(val code: String, message: String?) : Exception(message) {

    class FileTooLargeError(message:String): AppError("file-picker/file-too-large",message)

    class UnknownError(message:String?):AppError("generic/unknown",message)

    class NetworkError:AppError("network/network-failure","Network connection failure.")
    sealed class AuthError(code: String, message: String?) : AppError(code, message) {
        object EmailInUseError : AuthError("auth/email-already-in-use", "This email already exist on Firebase.")
        object IllegalArgumentError: AuthError("auth/illegal-argument", "Email or password is empty.")
        object InvalidEmailError: AuthError("auth/invalid-email", "Email does not have a valid format.")
        object WeakPasswordError: AuthError("auth/weak-password", "Password is too weak. At least 6 characters are required.")
    }
    sealed class ExpiryError(code: String, message: String?) : AppError(code, message) {
        object AccountPossiblyExpiredError: ExpiryError("expirecheck/account-possibly-expired", "Account is possibly expired. We can't tell for sure because the user is offline.")
        object DeviceTimeBackwardsError: ExpiryError("expirecheck/device-time-goes-backwards", "Device time has gone backwards.")
    }

    sealed class LogError(code: String, message: String?) : AppError(code, message) {
        object InvalidTargetDeviceError: LogError("logs/invalid-target-device", "The target device parameter is invalid.")
        object LogNetworkError: LogError("logs/network-failure", "Failed to connect to the server.")
        /**
         * A null message falls back to a generic text, so unlike UnknownError this case never ends
         * up with a null message.
         */
        class LogServerError(message: String?): LogError("logs/server-error",message?:"An unknown server error occurred.")
    }
}

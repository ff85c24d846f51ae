/*
 * A sealed load lifecycle with three singleton states and an Error that wraps a Throwable; derived
 * properties give each state a fixed label.
 */
package app.sync

sealed interface LoadState {
    /**
     * Null for non-error states, and also when the wrapped Throwable has no message.
     */
    val errorMessage: String?
        get() = when (this) {
            is Error -> t.message
            else -> null
        }

    val name: String
        get() = when (this) {
            NotStarted -> "NOT_STARTED"
            Idle -> "IDLE"
            InProgress -> "IN_PROGRESS"
            is Error -> "ERROR"
        }

    data class Error(val t: Throwable) : LoadState

    object Idle : LoadState

    object InProgress : LoadState

    object NotStarted : LoadState
}

/*
 * Sealed sync status; name maps each variant to a fixed string, errorMessage reads the Error's
 * Throwable.
 */
package app.sync

sealed interface SyncState {

  val name: String
    get() = when (this) {
      is Idle -> "IDLE"
      is InProgress -> "IN_PROGRESS"
      is Error -> "ERROR"
    }

  val errorMessage: String?
    get() = if (this is Error) t.message else null

  object Idle : SyncState
  object InProgress : SyncState

  data class Error(val t: Throwable) : SyncState
}

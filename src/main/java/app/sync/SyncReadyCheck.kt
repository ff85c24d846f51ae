/*
 * Reports readiness only when the database state's status is ImportState.Ready.
 */
package app.sync

class SyncReadyCheck {
    suspend fun isReady(state: DatabaseState): Boolean {
        return if (state.status == ImportState.Ready) {
            true
        } else {
            false
        }
    }
}

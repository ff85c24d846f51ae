/*
 * On every database state it receives, it waits five seconds, then asks the manager's sync service
 * to start if enabled.
 */
package app.sync

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

class SyncWaitHandler constructor(
    private val accountManager: AccountManager
) : FlowCollector<DatabaseState> {
    override suspend fun emit(state: DatabaseState) {
        delay(5000)
        accountManager.getSyncServiceOf().startIfEnabled()
    }
}

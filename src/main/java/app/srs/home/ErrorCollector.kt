/*
 * Handles a Boolean result: offline-expiry and clock-rewind sync failures set isOfflineExpired,
 * any other failure is rethrown into the collecting coroutine, and a true success calls
 * refreshSrs(false).
 */
package app.srs.home

import app.auth.SyncException
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class ErrorCollector(private val viewModel: SrsHomeViewModel) : FlowCollector<Result<Boolean>> {
    override suspend fun emit(value: Result<Boolean>) {
        value.onFailure {
            when (it) {
                is SyncException.OfflineExpiryException,
                is SyncException.ClockRewindException -> {
                    viewModel.uiState.update { it.copy(isOfflineExpired = true) }
                }

                else -> throw it
            }
        }.onSuccess {
            // A false success changes nothing; only one of the failure and success branches runs
            // for a given result.
            if (it) viewModel.refreshSrs(false)
        }
    }
}

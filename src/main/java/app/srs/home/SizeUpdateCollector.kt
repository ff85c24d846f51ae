/*
 * Stores each successful non-null size as downloadSize; failures and nulls are skipped, so the
 * last known size remains in the UI state.
 */
package app.srs.home

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class SizeUpdateCollector(private val viewModel: SrsHomeViewModel) : FlowCollector<Result<Long?>> {
    override suspend fun emit(value: Result<Long?>) {
        value.getOrNull()?.let { downloadSize ->
            viewModel.uiState.update { it.copy(downloadSize = downloadSize) }
        }
    }
}

/*
 * Catch handler for the data load: records the error message in the UI state and emits nothing.
 */
package app.srs.home

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class LoadErrorHandler(private val viewModel: SrsHomeViewModel) {
    suspend fun handleLoadError(collector: FlowCollector<*>, error: Throwable) {
        with(viewModel) {
            uiState.update { it.copy(errorMessage = error.message) }
        }
    }
}

/*
 * For each value the load flow emits, clears the message, marks the state loaded, then calls
 * updateSrsLanguage.
 */
package app.srs.home

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class LoadingEndCollector(private val viewModel: SrsHomeViewModel) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        with(viewModel) {
            uiState.update { it.copy(message = null, isLoaded = true) }
            updateSrsLanguage()
        }
    }
}

/*
 * Copies the throwable's message into the UI state's error field; a null message sets error to
 * null.
 */
package app.srs.home

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class ErrorMessageLambda(private val viewModel: SrsHomeViewModel) {
    fun setErrorMessage(flow: FlowCollector<*>, throwable: Throwable) {
        viewModel.uiState.update { it.copy(error = throwable.message) }
    }
}

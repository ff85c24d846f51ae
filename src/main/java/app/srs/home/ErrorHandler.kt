/*
 * Logs a failure of the view model's main flow at Error severity and copies its message into the
 * UI state's errorMessage.
 */
package app.srs.home

import co.touchlab.kermit.Severity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class ErrorHandler(private val viewModel: SrsHomeViewModel) {
    suspend fun handleError(collector: FlowCollector<*>, error: Throwable) {
        with(viewModel) {
            val log = logger
            val tag = log.tag
            // The check skips building the log entry when the configured minimum is above Error.
            if (log.config.minSeverity <= Severity.Error) {
                log.processLog(Severity.Error, tag, error, "Error in init main SrsHomeViewModel flow")
            }
            uiState.update { it.copy(errorMessage = error.message) }
        }
    }
}

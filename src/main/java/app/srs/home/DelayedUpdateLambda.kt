/*
 * Sets isDownloadPaused to the given flag; only when the flag is true does it first wait
 * delayMillis, so pausing is postponed and resuming is immediate.
 */
package app.srs.home

import kotlinx.coroutines.delay

class DelayedUpdateLambda(
    private val enabled: Boolean,
    private val delayMillis: Long,
    private val viewModel: SrsHomeViewModel
) {
    suspend fun invokeDelayedUpdate() {
        if (enabled) {
            delay(delayMillis)
        }
        viewModel.uiState.value = viewModel.uiState.value.copy(isDownloadPaused = enabled)
    }
}

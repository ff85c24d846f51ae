/*
 * Sets isSrsPending to the given flag; only when the flag is false does it first wait delayMillis,
 * so clearing is postponed and setting is immediate.
 */
package app.srs.home

import kotlinx.coroutines.delay

class DelayedFlagLambda(
    private val enabled: Boolean,
    private val delayMillis: Long,
    private val viewModel: SrsHomeViewModel
) {

    suspend fun invokeDelayedFlag() {
        if (!enabled) {
            delay(delayMillis)
        }
        viewModel.uiState.value = viewModel.uiState.value.copy(isSrsPending = enabled)
    }
}

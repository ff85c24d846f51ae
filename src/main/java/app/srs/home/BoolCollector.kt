/*
 * Copies each Boolean emitted by a flow into the UI state's shouldSilenceAudio field, keeping all
 * other state fields as they are.
 */
package app.srs.home

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class BoolCollector(private val viewModel: SrsHomeViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        setEnabledFlag(value)
    }

    fun setEnabledFlag(enabled: Boolean) {
        viewModel.uiState.update { it.copy(shouldSilenceAudio = enabled) }
    }
}

/*
 * Mirrors each emitted Boolean into showUnsavedChangesConfirmationDialog through setAutoDownload,
 * which writes only that dialog flag and can also be called directly.
 */
package app.srs.home

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class FlagCollector(private val viewModel: SrsHomeViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        setAutoDownload(value)
    }

    fun setAutoDownload(enabled: Boolean) {
        viewModel.uiState.update { it.copy(showUnsavedChangesConfirmationDialog = enabled) }
    }
}

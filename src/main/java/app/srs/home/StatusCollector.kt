/*
 * Writes each emitted DownloadStatus into the UI state's downloadStatus field through
 * setDownloadStatus, with an atomic update that keeps other fields unchanged.
 */
package app.srs.home

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class StatusCollector(private val viewModel: SrsHomeViewModel) : FlowCollector<DownloadStatus> {
    override suspend fun emit(value: DownloadStatus) {
        setDownloadStatus(value)
    }

    fun setDownloadStatus(status: DownloadStatus) {
        viewModel.uiState.update { it.copy(downloadStatus = status) }
    }
}

/*
 * Applies an auto-download choice: if enabled or syncOnly is true, it calls clearErrorState and
 * asks the repository to set auto-download; otherwise it only sets trackLoginSuccess.
 */
package app.srs.home

import kotlinx.coroutines.flow.update

class DownloadToggleLambda(
    private val enabled: Boolean,
    private val syncOnly: Boolean,
    private val viewModel: SrsHomeViewModel
) {
    suspend fun invokeDownloadToggle() {
        if (enabled || syncOnly) {
            viewModel.clearErrorState()
            try {
                viewModel.repository.setAutoDownload(enabled)
            } catch (e: Exception) {
                viewModel.uiState.update { it.copy(error = e.message) }
            }
        } else {
            viewModel.uiState.update { it.copy(trackLoginSuccess = true) }
        }
    }
}

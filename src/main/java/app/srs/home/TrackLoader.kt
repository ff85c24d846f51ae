/*
 * Collects track ids from a flow: null ids are skipped, and while the user settings are disabled
 * the id is only stored in pendingState. Otherwise the id's data is fetched and passed, with the
 * callback, view model and states, to copyTextToClipboardSuspend.
 */
package app.srs.home

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

class TrackLoader(
    private val viewModel: SrsHomeViewModel,
    private val trackHolder: State<*>,
    private val onLoaded: (String) -> Unit,
    private val uiState: MutableState<Boolean>,
    private val settings: Lazy<*>,
    private val pendingState: MutableState<String?>
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        onTrackId(value)
    }

    private suspend fun onTrackId(trackId: String?) {
        if (trackId == null) return
        val enabled = getUserSettings(trackHolder).isEnabled()
        if (!enabled) {
            setPendingText(pendingState, trackId)
            return
        }
        val data = viewModel.fetchSrsData(trackId, false)
        copyTextToClipboardSuspend(onLoaded, viewModel, uiState, settings, data)
    }
}

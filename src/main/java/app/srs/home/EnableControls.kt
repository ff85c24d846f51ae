/*
 * Marks the view model as connected and expanded, then sets uiState to true through setSavedFlag,
 * in that order.
 */
package app.srs.home

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class EnableControls(
    private val viewModel: SrsHomeViewModel,
    private val uiState: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.setConnected(true)
        viewModel.setExpanded(true)
        setSavedFlag(uiState, true)
    }
}

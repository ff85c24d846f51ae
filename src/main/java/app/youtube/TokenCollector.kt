/*
 * Forwards each ThemeMode collected from a flow into the given view model's modeFlow state.
 */
package app.youtube

import app.auth.ThemeMode
import kotlinx.coroutines.flow.FlowCollector

class TokenCollector(private val viewModel: YoutubeScreenState) : FlowCollector<ThemeMode> {
    override suspend fun emit(value: ThemeMode) {
        viewModel.modeFlow.emit(
            value
        )
    }
}

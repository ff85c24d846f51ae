/*
 * Asks the view model to schedule a reload with false, and does nothing more.
 */
package app.srs.home

import kotlinx.coroutines.CoroutineScope

class StopPlayback(
    private val viewModel: SrsHomeViewModel
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.scheduleReload(false)
    }
}

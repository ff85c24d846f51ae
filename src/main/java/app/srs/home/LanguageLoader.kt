/*
 * Decides whether the view model must load data: an authenticated user with a positive cache check
 * only ends loading, while every other case runs the repository load, sending errors to
 * LoadErrorHandler and emissions to LoadingEndCollector.
 */
package app.srs.home

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.update

internal class LanguageLoader(
    private val viewModel: SrsHomeViewModel,
    private val isAuthenticated: Boolean,
) {
    suspend fun runLoad(scope: CoroutineScope) {
        // Only authenticated users query the cache; a failed check yields null and so falls
        // through to a full load.
        val cache = if (isAuthenticated) {
            with(viewModel) { repository.checkCache() }.getOrNull()
        } else null

        // A positive check only marks the state and skips the load
        if (isAuthenticated && cache == true) {
            with(viewModel) {
                uiState.update {
                    it.copy(isLoading = false)
                }
            }
        } else {
            if (!isAuthenticated) {
                with(viewModel) { clearLoadingState() }
            }
            with(viewModel) {
                repository.loadData()
                    .catch(LoadErrorHandler(viewModel)::handleLoadError)
                    .collect(LoadingEndCollector(viewModel))
            }
        }
    }
}

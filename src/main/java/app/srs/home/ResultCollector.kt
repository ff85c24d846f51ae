/*
 * For each user result, it calls refreshSrs(false) when isExpired reports the user expired, stores
 * the user (null on failure), calls observeRepositoryState, then reports the uid.
 */
package app.srs.home

import app.user.User
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class ResultCollector(private val viewModel: SrsHomeViewModel) : FlowCollector<Result<User?>> {
    override suspend fun emit(value: Result<User?>) {
        val user = value.getOrNull()

        if (user != null && viewModel.isExpired(user)) {
            viewModel.refreshSrs(false)
        }

        viewModel.uiState.update { it.copy(user = user) }
        viewModel.observeRepositoryState()

        // reportError runs only when a user with a non-null uid was loaded.
        user?.uid?.let { viewModel.reportError(it) }
    }
}

/*
 * Handles sign-in results: getOrThrow rethrows any failure to the collector, a false value logs
 * and calls refreshSrs(false), and true does nothing.
 */
package app.srs.home

import app.core.AppLogger
import kotlinx.coroutines.flow.FlowCollector

class SignOutCollector(private val viewModel: SrsHomeViewModel) : FlowCollector<Result<Boolean>> {
    override suspend fun emit(value: Result<Boolean>) {
        val isSignedIn = value.getOrThrow()

        if (!isSignedIn) {
            AppLogger.log("SrsHomeViewModel, logging out because user is not signed in")
            viewModel.refreshSrs(false)
        }
    }
}

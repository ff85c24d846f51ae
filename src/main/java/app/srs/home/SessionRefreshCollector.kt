/*
 * Calls the repository's refreshSession for each true value and ignores false ones;
 * refreshIfSignedIn does the same when called directly.
 */
package app.srs.home

import kotlinx.coroutines.flow.FlowCollector

class SessionRefreshCollector(private val viewModel: SrsHomeViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        refreshIfSignedIn(value)
    }

    suspend fun refreshIfSignedIn(signedIn: Boolean) {
        if (signedIn)
            viewModel.repository.refreshSession()
    }
}

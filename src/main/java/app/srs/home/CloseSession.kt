/*
 * Suspends the launching coroutine until the awaitable from trackSource completes, and does
 * nothing else.
 */
package app.srs.home

import app.resources.TrackSource
import kotlinx.coroutines.CoroutineScope

class CloseSession(
    private val trackSource: TrackSource
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        trackSource.awaitable().await()
    }
}

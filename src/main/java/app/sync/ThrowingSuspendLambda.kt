/*
 * Waits one second without blocking, then always throws and never returns.
 */
package app.sync

import kotlinx.coroutines.delay

internal suspend fun ThrowingSuspendLambda(requestContext: RequestContext): Nothing {
    // If the coroutine is cancelled during this wait, it ends with a CancellationException
    // instead.
    delay(1000)
    throw RuntimeException("Test Suspend Exception")
}

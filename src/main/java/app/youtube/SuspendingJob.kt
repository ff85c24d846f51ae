package app.youtube

import kotlinx.coroutines.CoroutineScope

/** A job of the YouTube screen, run in a coroutine scope; it is also called as the block it stands for. */
interface SuspendingJob<T> : suspend (CoroutineScope) -> T {
    suspend fun invokeScoped(scope: CoroutineScope): T

    override suspend fun invoke(scope: CoroutineScope): T = invokeScoped(scope)
}

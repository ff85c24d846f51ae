package app.youtube

import androidx.compose.runtime.DisposableEffectResult
import kotlinx.coroutines.CompletableJob

/**
 * Cancels the held job when the effect is disposed.
 */
class HandlerReleaseDisposable(
    private val job: CompletableJob,
) : DisposableEffectResult {
    override fun dispose() {
        job.cancel()
    }
}

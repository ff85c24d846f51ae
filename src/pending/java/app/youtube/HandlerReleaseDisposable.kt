package app.youtube

import androidx.compose.runtime.DisposableEffectResult
import um.a0_2

/**
 * Calls cancelScope on the held job when the effect is disposed.
 */
class HandlerReleaseDisposable(
    private val job: a0_2,
) : DisposableEffectResult {
    override fun dispose() {
        job.cancelScope()
    }
}

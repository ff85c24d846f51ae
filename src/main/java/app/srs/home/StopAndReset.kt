/*
 * Clears the screenshot and selected entry before suspending on the trackSource awaitable, so both
 * are reset even if that wait never ends or fails.
 */
package app.srs.home

import android.graphics.Bitmap
import app.resources.TrackSource
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class StopAndReset(
    private val trackSource: TrackSource,
    private val screenshot: MutableState<Bitmap?>,
    private val selectedEntry: MutableState<String?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        setScreenshot(screenshot, null)
        setSelectedEntry(selectedEntry, null)
        trackSource.awaitable().await()
    }
}

/*
 * Restarts background video preparation: it cancels the job held in the shared state, then
 * launches a new job on the IO dispatcher and stores it, so the state refers to the latest launch.
 */
package app.youtube

import android.content.Context
import androidx.compose.runtime.MutableState
import app.bridge.AppMessage
import app.bridge.PrepareAudio
import app.bridge.PrepareAudioMessage
import app.webview.SrsWebView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class JobRestarter(
    private val url: String,
    private val context: Context,
    private val webView: SrsWebView,
    private val scope: CoroutineScope,
    private val message: AppMessage,
    private val state: MutableState<Job?>,
) : SuspendingJob<Unit> {
    override suspend fun invokeScoped(scope: CoroutineScope) {
        // With a null state nothing is cancelled and a job is still launched.
        getCurrentJob(state)?.cancel()
        setCurrentJob(
            state,
            this.scope.launch(Dispatchers.IO) {
                prepareVideoFiles(
                    context = context,
                    videoId = (message as PrepareAudio).fileId,
                    url = url
                )
                // Only reached after prepareVideoFiles returns normally.
                webView.dispatchEvent(PrepareAudioMessage(true))
            },
        )
    }
}

/*
 * Handles a play request: it ignores the id that is already current, stops a different current
 * track, selects the new id, fetches its data and plays it. The completion text goes back to the
 * web view as a ShowMessage launched on the constructor's scope, not on the scope given to invoke.
 */
package app.srs.home

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.runtime.State
import app.bridge.AppMessage
import app.webview.SrsWebView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class LaunchPlayer(
    private val message: AppMessage,
    private val mediaPlayer: MediaPlayer,
    private val viewModel: SrsHomeViewModel,
    private val context: Context,
    private val unlockHolder: State<Boolean>,
    private val endpointHolder: State<String?>,
    private val scope: CoroutineScope,
    private val webView: SrsWebView
) : suspend (CoroutineScope) -> Unit {
    private fun launchMessage(scope: CoroutineScope, webView: SrsWebView, text: String) {
        scope.launch(block = ShowMessage(webView, text))
    }

    override suspend fun invoke(coroutineScope: CoroutineScope) {
        val audioEvent = message as AppMessage.MmAudioPlay
        // Ends early if the request is already playing while the unlock flag is true.
        if (audioEvent.isPlaying && isUnlockedFlag(unlockHolder)) return

        val requestedId = audioEvent.audioId
        val currentId = getEndpointUrl(endpointHolder)

        if (currentId == requestedId) return
        if (currentId != null && currentId != requestedId) {
            mediaPlayer.stop()
        }
        viewModel.setSelectedTab(requestedId)

        // A null result leaves the new tab selected with nothing playing.
        val file = viewModel.fetchSrsDataSuspend(requestedId)
        if (file != null) {
            playAudio(mediaPlayer, context, file, viewModel, false, { completed ->
                launchMessage(scope, webView, completed)
            })
        }
    }
}

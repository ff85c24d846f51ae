/*
 * Stops playback and clears the selected tab only when the stop request names the current track;
 * for example, current "a" with request "b" changes nothing.
 */
package app.srs.home

import android.media.MediaPlayer
import androidx.compose.runtime.State
import app.bridge.AppMessage
import kotlinx.coroutines.CoroutineScope

class StopIfSame(
    private val message: AppMessage,
    private val mediaPlayer: MediaPlayer,
    private val viewModel: SrsHomeViewModel,
    private val trackHolder: State<String?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val currentId = getEndpointUrl(trackHolder)
        // message must be an MmAudioStop, or this cast throws.
        val requestedId = (message as AppMessage.MmAudioStop).audioId
        if (currentId == requestedId) {
            mediaPlayer.stop()
            viewModel.setSelectedTab(null)
        }
    }
}

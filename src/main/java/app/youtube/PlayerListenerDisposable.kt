/*
 * Compose effect result that detaches the video-size listener from the player on dispose, stopping
 * further size updates.
 */
package app.youtube

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class PlayerListenerDisposable(
    private val player: ExoPlayer,
    private val listener: VideoSizeListener,
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
    }
}

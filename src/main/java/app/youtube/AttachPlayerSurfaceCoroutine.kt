/*
 * Builds a coroutine block that binds the player to the surface view's holder, loads the given
 * source, prepares it and leaves playback paused.
 */
package app.youtube

import android.view.SurfaceView
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import kotlinx.coroutines.CoroutineScope

fun AttachPlayerSurfaceCoroutine(
    player: ExoPlayer,
    surfaceView: SurfaceView,
    source: ProgressiveMediaSource,
): suspend CoroutineScope.() -> Unit = {
    player.setVideoSurfaceHolder(surfaceView.holder)
    player.setMediaSource(source)
    player.prepare()
    player.playWhenReady = false
}

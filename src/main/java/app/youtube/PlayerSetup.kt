/*
 * Resets an ExoPlayer and loads a progressive HTTP stream from the URL onto the SurfaceView's
 * surface, leaving it prepared but paused.
 */
package app.youtube

import android.view.SurfaceView
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import kotlinx.coroutines.CoroutineScope

class PlayerSetup(
    private val url: String,
    private val view: SurfaceView,
    private val player: ExoPlayer,
) : SuspendingJob<Unit> {
    override suspend fun invokeScoped(scope: CoroutineScope) {
        // Stopping and clearing first drops any earlier media, so only the new source remains.
        player.stop()
        player.clearMediaItems()
        player.setVideoSurfaceHolder(view.holder)
        player.setMediaSource(
            ProgressiveMediaSource.Factory(DefaultHttpDataSource.Factory()).createMediaSource(MediaItem.fromUri(url))
        )
        player.prepare()
        // Setting false keeps the prepared media paused until playback is requested.
        player.playWhenReady = false
    }
}

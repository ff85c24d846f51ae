/*
 * Builds a block that turns a screenshot request's path into a direct video URL, wraps it in a
 * progressive media source read over HTTP, attaches it to the player on the main thread, then
 * tells the web view it is ready.
 */
package app.youtube

import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import android.view.SurfaceView
import app.bridge.AppMessage
import app.bridge.PrepareScreenshotMessage
import app.bridge.PrepareScreenshotMessage2
import app.webview.SrsWebView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

fun PrepareMediaSourceCoroutine(
    context: Context,
    message: AppMessage,
    webView: SrsWebView,
    player: ExoPlayer,
    surfaceView: SurfaceView,
): suspend CoroutineScope.() -> Unit = prepare@{
    val path = (message as PrepareScreenshotMessage).path
    // Without a direct URL the block returns quietly and no PrepareScreenshotMessage2 is sent.
    val playbackUrl = getDirectVideoUrl(context, path) ?: return@prepare
    val mediaItem = MediaItem.fromUri(playbackUrl)
    val mediaSource = ProgressiveMediaSource.Factory(DefaultHttpDataSource.Factory())
        .createMediaSource(mediaItem)
    // Player setup is switched to the main dispatcher because ExoPlayer expects calls on its
    // application thread.
    withContext(
        Dispatchers.Main,
        AttachPlayerSurfaceCoroutine(
            player = player,
            surfaceView = surfaceView,
            source = mediaSource,
        )
    )
    // Sent only after setup returns, so the ready signal follows prepare().
    webView.dispatchEvent(PrepareScreenshotMessage2(true))
}

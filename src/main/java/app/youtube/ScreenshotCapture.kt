/*
 * Runs one capture as a suspending callback. It resolves a direct URL and sets up the player on
 * the main thread. It then starts the screenshot job, ensures the cached source audio exists,
 * starts the audio copy, and awaits both jobs before dispatching.
 */
package app.youtube

import android.content.Context
import android.view.SurfaceView
import androidx.media3.exoplayer.ExoPlayer
import app.bridge.AppMessage
import app.bridge.RecordVideoMessage
import app.bridge.RecordVideoMessage2
import app.webview.SrsWebView
import app.player.PlayerConfig as a_2
import java.io.File
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

// Loads the direct stream into the player, then captures a screenshot and a clipped
// audio file in parallel and sends both, encoded, to the web view.
internal class ScreenshotCapture(
    private val context: Context,
    private val message: AppMessage,
    private val title: String,
    private val videoUrl: String,
    private val srsWebView: SrsWebView,
    private val player: ExoPlayer,
    private val surfaceView: SurfaceView,
    private val playerConfig: a_2,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The message must be a RecordVideoMessage, or the cast throws ClassCastException; its
        // format also serves as the video id and the audio file key.
        val format = (message as RecordVideoMessage).format
        val directUrl = getDirectVideoUrl(context, format)
        // With no direct URL, nothing is loaded, captured or dispatched; only a log line is
        // printed.
        if (directUrl == null) {
            println("$title No direct URL; aborting screenshot")
            return
        }
        // Player and surface view setup finishes on the main dispatcher before any capture job
        // starts.
        withContext(Dispatchers.Main) {
            PlayerSetup(
                player = player,
                view = surfaceView,
                url = directUrl,
            ).invoke(this)
        }
        // Named cacheDir/youtube/screenshot-<epoch millis>.jpg; mkdirs creates the youtube folder
        // on first use.
        val screenshotFile =
            File(
                context.cacheDir,
                "youtube/screenshot-${Date().time}.jpg",
            ).also { it.parentFile?.mkdirs() }
        // Started before the audio is prepared, so the screenshot overlaps a possibly slow
        // prepareVideoFiles call.
        val screenshotDeferred =
            scope.async {
                PlayerLoader(
                    view = surfaceView,
                    player = player,
                    message = message,
                    file = screenshotFile,
                    config = playerConfig,
                    url = title,
                ).invoke(this)
            }
        val sourceAudioFile = File(context.cacheDir, audioFileName(format))
        val clippedAudioFile =
            File(
                context.cacheDir,
                "youtube/clipped-audio-${Date().time}.mp4",
            ).also { it.parentFile?.mkdirs() }
        // Only a missing or zero-length cached source triggers prepareVideoFiles; a non-empty file
        // is copied as it is.
        if (!(sourceAudioFile.exists() && sourceAudioFile.length() != 0L)) {
            prepareVideoFiles(
                context = context,
                videoId = format,
                url = videoUrl,
            )
        }
        val copyDeferred =
            scope.async {
                FileCopier(
                    source = sourceAudioFile,
                    target = clippedAudioFile,
                    message = message,
                ).invoke(this)
            }
        // Each await rethrows its job's exception, so nothing is dispatched if either task fails.
        val videoFile = screenshotDeferred.await()
        val clippedFile = copyDeferred.await()
        // Argument order matters: the encoded clipped audio goes first and the encoded screenshot
        // second.
        srsWebView.dispatchEvent(
            RecordVideoMessage2(
                readFileEncoded(clippedFile),
                readFileEncoded(videoFile),
            ),
        )
    }
}

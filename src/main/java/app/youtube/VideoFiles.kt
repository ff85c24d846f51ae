package app.youtube

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.SurfaceView
import android.webkit.WebView
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import app.player.PlayerConfig
import java.io.File
import java.net.URL
import java.util.Base64
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

// The YouTube screen's media files in the cache dir: a video's audio track and its download
// progress, keyed by the video's id (the URL the page names).
private fun cacheKey(videoId: String) = Integer.toHexString(videoId.hashCode())
fun audioFileName(videoId: String) = "youtube/audio-${cacheKey(videoId)}.mp4"
fun progressFileName(videoId: String) = "youtube/progress-${cacheKey(videoId)}.txt"

/** The status ("waiting", "downloading", "done", "error") and percent a progress file holds. */
fun readDownloadProgress(file: File): Pair<String, Int> {
    if (!file.exists()) return "waiting" to 0
    val parts = file.readText().trim().split(' ')
    return parts[0] to (parts.getOrNull(1)?.toIntOrNull() ?: 0)
}

/** The URL the video's media plays from: the id itself when it names a media file (http, https or file). */
fun getDirectVideoUrl(context: Context, videoId: String): String? =
    videoId.takeIf { it.startsWith("http://") || it.startsWith("https://") || it.startsWith("file:") }

/** Downloads the video's media (from its direct URL, else [url]) to its audio file. */
fun prepareVideoFiles(context: Context, videoId: String, url: String) = downloadTrackAudio(context, videoId, url)

/** Downloads the track to [audioFileName], writing the progress to [progressFileName] as it goes. */
fun downloadTrackAudio(context: Context, videoId: String, playlistUrl: String?) {
    val progress = File(context.cacheDir, progressFileName(videoId)).also { it.parentFile?.mkdirs() }
    val target = File(context.cacheDir, audioFileName(videoId))
    val source = getDirectVideoUrl(context, videoId) ?: playlistUrl ?: error("No media URL for $videoId")
    try {
        progress.writeText("downloading 0")
        val connection = URL(source).openConnection()
        val total = connection.contentLengthLong
        val part = File(target.path + ".part")
        connection.getInputStream().use { input ->
            part.outputStream().use { output ->
                val buffer = ByteArray(64 * 1024)
                var done = 0L
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    output.write(buffer, 0, n)
                    done += n
                    if (total > 0) progress.writeText("downloading ${done * 100 / total}")
                }
            }
        }
        part.renameTo(target)
        progress.writeText("done 100")
    } catch (e: Exception) {
        // The failure stays in the progress file; the caller's coroutine ends as cancelled, so it
        // sends nothing and nothing escapes to the screen's scope.
        progress.writeText("error 0")
        throw CancellationException("$source: $e", e)
    }
}

/** Clips [source] from startMs to endMs into [target] (the end comes first, as the callers pass it). */
fun copyChunk(source: File, target: File, endMs: Long, startMs: Long) =
    AudioClipper().clipAudio(source, target, startMs, endMs)

fun readFileEncoded(file: File): String = Base64.getEncoder().encodeToString(file.readBytes())

/** Seeks the player to [endTime] and saves the frame the surface shows as a JPEG in [file]. */
suspend fun saveVideo(config: PlayerConfig, url: String, view: SurfaceView, player: ExoPlayer, endTime: Long, file: File): File {
    withContext(Dispatchers.Main) { player.seekTo(endTime) }
    for (i in 0 until 50) {
        if (withContext(Dispatchers.Main) { player.playbackState == Player.STATE_READY }) break
        delay(100)
    }
    val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    val result = suspendCancellableCoroutine { cont ->
        PixelCopy.request(view, bitmap, { cont.resume(it) }, Handler(Looper.getMainLooper()))
    }
    if (result != PixelCopy.SUCCESS) throw CancellationException("$url screenshot copy failed: $result")
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, config.jpegQuality, it) }
    return file
}

/** Whether the page in [webView] has a video element. */
suspend fun hasVideoElement(webView: WebView): Boolean = withContext(Dispatchers.Main) {
    suspendCancellableCoroutine { cont ->
        webView.evaluateJavascript("document.querySelector('video') != null") { cont.resume(it == "true") }
    }
}

/** Makes the page's video play inline once it appears. */
fun injectVideoJs(webView: WebView) = webView.post {
    webView.evaluateJavascript(
        "(function(){var mark=function(){document.querySelectorAll('video').forEach(function(v){" +
            "v.setAttribute('playsinline','');v.setAttribute('webkit-playsinline','');});};mark();" +
            "new MutationObserver(mark).observe(document.documentElement,{childList:true,subtree:true});})()",
        null,
    )
}

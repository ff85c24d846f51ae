/*
 * Builds a coroutine block that makes sure the requested track's audio is cached, asks the view
 * model for subtitles on the IO dispatcher, and reports the outcome to the web view. The cache
 * file name comes from the message's back field, while FetchSubtitlesCoroutine takes the language
 * from its front field. The message must be a GenerateSubtitlesMessage, or the cast throws.
 */
package app.youtube

import android.content.Context
import app.bridge.AppMessage
import app.bridge.GenerateSubtitlesMessage
import app.bridge.GenerateSubtitlesResponse
import app.webview.SrsWebView
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

fun DownloadWhisperSubtitlesCoroutine(
    context: Context,
    message: AppMessage,
    playlistUrl: String?,
    viewModel: YoutubeScreenState,
    webView: SrsWebView,
    logPrefix: String,
): suspend CoroutineScope.() -> Unit = {
    val request = message as GenerateSubtitlesMessage
    val outputFile = File(context.cacheDir, audioFileName(request.back))
    // Only download the audio track when no cached copy exists yet.
    if (!outputFile.exists() || outputFile.length() == 0L) {
        downloadTrackAudio(context, request.back, playlistUrl)
    }
    val result = withContext(
        Dispatchers.IO,
        FetchSubtitlesCoroutine(
            viewModel = viewModel,
            file = outputFile,
            message = message,
        )
    )
    result.onSuccess { generated ->
        webView.dispatchEvent(GenerateSubtitlesResponse(true, generated))
    }
    result.onFailure { throwable ->
        println("$logPrefix Failed to fetch Whisper subtitles: ${throwable.message}")
        // On failure the web view gets a false flag with an empty subtitle string.
        webView.dispatchEvent(GenerateSubtitlesResponse(false, ""))
    }
}

/*
 * Reads a progress file from the app cache directory, named from the message's progress field, and
 * dispatches its status and progress to the web view as a PrepareAudioProgressResponse.
 */
package app.youtube

import android.content.Context
import app.bridge.AppMessage
import app.bridge.PrepareAudioProgress
import app.bridge.PrepareAudioProgressResponse
import app.webview.SrsWebView
import kotlinx.coroutines.CoroutineScope
import java.io.File

class CacheFileLoader(
    private val context: Context,
    private val message: AppMessage,
    private val webView: SrsWebView,
) : SuspendingJob<Unit> {
    override suspend fun invokeScoped(scope: CoroutineScope) {
        val file = File(
            context.cacheDir,
            progressFileName((message as PrepareAudioProgress).progress),
        )

        val result = readDownloadProgress(file)

        // Both casts throw ClassCastException if the pair holds other types.
        val response = PrepareAudioProgressResponse(
            status = result.first as String,
            progress = result.second as Int,
        )

        webView.dispatchEvent(response)
    }
}

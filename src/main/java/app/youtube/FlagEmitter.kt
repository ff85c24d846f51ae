/*
 * Dispatches a PrepareAudioMessage carrying false to the web view; JobRestarter sends the same
 * message with true.
 */
package app.youtube

import app.bridge.PrepareAudioMessage
import app.webview.SrsWebView
import kotlinx.coroutines.CoroutineScope

class FlagEmitter(
    private val webView: SrsWebView,
) : SuspendingJob<Unit> {
    override suspend fun invokeScoped(scope: CoroutineScope) =
        webView.dispatchEvent(PrepareAudioMessage(false))
}

/*
 * Sends the given text to the web view as an AudioCompleted event; LaunchPlayer launches it when
 * playback finishes.
 */
package app.srs.home

import app.bridge.BridgeEvent
import app.webview.SrsWebView
import kotlinx.coroutines.CoroutineScope

class ShowMessage(
    private val webView: SrsWebView,
    private val text: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        webView.dispatchEvent(BridgeEvent.AudioCompleted(text))
    }
}

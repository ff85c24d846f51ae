/*
 * Forwards the response payload to the web view, then, when the response carries a result,
 * schedules a refresh with its negation.
 */
package app.srs.home

import app.bridge.AppMessage
import app.bridge.BridgeEvent
import app.webview.SrsWebView
import kotlinx.coroutines.CoroutineScope

class PausePlayback(
    private val webView: SrsWebView,
    private val response: AppMessage.MessageToMm,
    private val viewModel: SrsHomeViewModel
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A null payload throws NullPointerException here, before anything is sent.
        val payload = response.payload!!
        webView.dispatchEvent(
            BridgeEvent.MessageToMm(payload)
        )
        val changed = response.result
        if (changed != null) {
            viewModel.scheduleRefresh(changed.not())
        }
    }
}

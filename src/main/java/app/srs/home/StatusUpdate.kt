/*
 * Answers a paste request by sending the web view a PasteResponse that pairs the request's text
 * with the given text.
 */
package app.srs.home

import app.bridge.AppMessage
import app.bridge.PasteResponse
import app.webview.SrsWebView
import kotlinx.coroutines.CoroutineScope

class StatusUpdate(
    private val webView: SrsWebView,
    private val message: AppMessage,
    private val text: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Throws ClassCastException unless message is a PasteRequest.
        val request = (message as AppMessage.PasteRequest).text
        webView.dispatchEvent(PasteResponse(request, text))
    }
}

package app.youtube

import app.bridge.MmMessage
import app.webview.SrsWebView
import kotlinx.coroutines.CoroutineScope

/**
 * Every run sends MmMessage(true); false is never sent here.
 */
fun SendSignalCoroutine(webView: SrsWebView): suspend CoroutineScope.() -> Unit = {
    webView.dispatchEvent(MmMessage(true))
}

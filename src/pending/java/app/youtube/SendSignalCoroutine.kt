package app.youtube

import app.bridge.SignalMessage
import app.webview.SrsWebView
import kotlinx.coroutines.CoroutineScope

/**
 * Every run sends SignalMessage(true); false is never sent here.
 */
fun SendSignalCoroutine(webView: SrsWebView): suspend CoroutineScope.() -> Unit = {
    webView.dispatchEvent(SignalMessage(true))
}

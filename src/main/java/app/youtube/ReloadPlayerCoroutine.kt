package app.youtube

import app.bridge.BridgeEvent
import app.webview.SrsWebView
import kotlinx.coroutines.CoroutineScope

/**
 * Builds a block that resolves the web view via getWebViewState and dispatches AppSidebarOpened,
 * the same steps as LoadPlayerCoroutine.
 */
fun ReloadPlayerCoroutine(
    lazyWebView: Lazy<SrsWebView>
): suspend CoroutineScope.() -> Unit = {
    val webView = getWebViewState(lazyWebView)
    webView.dispatchEvent(BridgeEvent.AppSidebarOpened())
}

/*
 * Builds a block that resolves the web view through getWebViewState and dispatches an
 * AppSidebarOpened event to it.
 */
package app.youtube

import app.bridge.BridgeEvent
import app.webview.SrsWebView
import kotlinx.coroutines.CoroutineScope

fun LoadPlayerCoroutine(
    lazyWebView: Lazy<SrsWebView>
): suspend CoroutineScope.() -> Unit = {
    val webView = getWebViewState(lazyWebView)
    webView.dispatchEvent(BridgeEvent.AppSidebarOpened())
}

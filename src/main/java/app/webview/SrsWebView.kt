/*
 * Connects a WebView page with SrsApiHandler. Messages from receiveFlow are run in the page as
 * script and passed to callback, messageFlow items go to onWebViewMessage, and page calls to post
 * reach the handler. All work runs in one main-thread scope that destroy cancels.
 */
package app.webview

import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import app.bridge.AppMessage
import app.bridge.BridgeEvent
import app.bridge.SrsApiHandler
import app.dialog.WebViewJsBridge
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

class SrsWebView(
    private val webViewName: String,
    name: String,
    private val srsApiHandler: SrsApiHandler,
    private val callback: (String) -> Unit = {},
    private val onWebViewMessage: SrsWebView.(AppMessage) -> Unit = {}
) : WebViewJsBridge(name) {

    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    var webView: WebView? = null
        set(value) {
            // Only a changed, non-null view gets over-scroll disabled.
            if (field != value) {
                field = value

                if (value != null) {
                    disableOverScroll(value)
                }
            }
        }

    init {
        // The view is read per message, so messages arriving while no view is attached still reach
        // callback but run in no page.
        scope.launch(Dispatchers.Main) {
            srsApiHandler.receiveFlow.collect { message ->
                runScript(webView, message)

                callback(message)
            }
        }

        scope.launch(Dispatchers.Main) {
            srsApiHandler.messageFlow.collect { onWebViewMessage(this@SrsWebView, it) }
        }
    }

    private fun runScript(view: WebView?, message: String) {
        scope.launch {
            view?.evaluateJavascript(
                "javascript:${srsApiHandler.toReceiveScript(message)}",
                null
            )
        }
    }

    private fun disableOverScroll(view: WebView) {
        view.overScrollMode = View.OVER_SCROLL_NEVER
    }

    // Resumes once the page has run the dispatched event's script.
    suspend fun dispatchEvent(event: BridgeEvent) = suspendCancellableCoroutine<Unit> { cont ->
        if (event !is BridgeEvent.SetMobileMargins && event !is BridgeEvent.SetMobileAppInfo && event !is BridgeEvent.SetTheme && event !is BridgeEvent.SetThemeLegacy) {
            // Margin, app-info and theme events are left out of this log.
            println("[WebView dispatch event] $webViewName dispatchEvent: $event")
        }

        // If the job ends with a cause, such as cancellation by destroy, the completion handler
        // resumes a still-waiting caller so it does not hang.
        scope.launch {
            // This resumes when the evaluation callback fires, or at once when no view is
            // attached, since the safe call then yields null.
            webView?.evaluateJavascript("javascript:window.dispatchEvent(${event.toJsEvent()})") {
                cont.resume(Unit)
            } ?: cont.resume(Unit)
        }.invokeOnCompletion { cause ->
            if (cause != null && cont.isActive) cont.resume(Unit)
        }
    }

    @JavascriptInterface
    override fun post(msg: String) {
        srsApiHandler.post(msg)
    }

    fun destroy() {
        webView = null

        // This stops both collectors and any pending script launches; later calls launch nothing.
        scope.cancel()
    }
}

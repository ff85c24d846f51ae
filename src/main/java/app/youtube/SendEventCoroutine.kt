/*
 * Builds a block that notifies the web view of a changed app language through AppLangChanged.
 */
package app.youtube

import app.bridge.AppLangChanged
import app.webview.SrsWebView
import kotlinx.coroutines.CoroutineScope

fun SendEventCoroutine(webView: SrsWebView, language: String): suspend CoroutineScope.() -> Unit = {
    webView.dispatchEvent(AppLangChanged(language))
}

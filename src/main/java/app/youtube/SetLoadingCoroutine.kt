/*
 * Builds a block that sends AutoEnableVideoMessage with the loading state read first, then passes
 * that state to setVisible with false.
 */
package app.youtube

import app.bridge.AutoEnableVideoMessage
import app.webview.SrsWebView
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

fun SetLoadingCoroutine(
    webView: SrsWebView,
    loading: MutableState<Boolean>,
): suspend CoroutineScope.() -> Unit = {
    webView.dispatchEvent(AutoEnableVideoMessage(true, isLoading(loading)))
    setVisible(loading, false)
}

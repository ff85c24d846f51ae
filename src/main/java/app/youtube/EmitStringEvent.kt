/*
 * Suspending callback that sends a GetAppLangResponse carrying the given language string to a web
 * view fixed at construction.
 */
package app.youtube

import app.bridge.GetAppLangResponse
import app.webview.SrsWebView
import kotlinx.coroutines.CoroutineScope

internal class EmitStringEvent(
    private val webView: SrsWebView,
    private val language: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        webView.dispatchEvent(GetAppLangResponse(language))
    }
}

/*
 * Suspending callback that sends a ThemeSettingMessage carrying the dark-mode flag to a web view
 * fixed at construction.
 */
package app.youtube

import app.bridge.ThemeSettingMessage
import app.webview.SrsWebView
import kotlinx.coroutines.CoroutineScope

internal class EmitBooleanEvent(
    private val webView: SrsWebView,
    private val darkMode: Boolean,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        webView.dispatchEvent(ThemeSettingMessage(darkMode))
    }
}

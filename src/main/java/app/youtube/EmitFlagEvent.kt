/*
 * Suspending callback that sends SetThemeMessage with the dark-mode flag; unlike EmitBooleanEvent,
 * the web view comes from a lazy holder passed to getWebViewState at invocation.
 */
package app.youtube

import app.bridge.SetThemeMessage
import app.webview.SrsWebView
import kotlinx.coroutines.CoroutineScope

internal class EmitFlagEvent(
    private val darkMode: Boolean,
    private val settingsStore: Lazy<SrsWebView>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        getWebViewState(settingsStore)
            .dispatchEvent(SetThemeMessage(darkMode))
    }
}

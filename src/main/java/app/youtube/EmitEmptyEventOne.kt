/*
 * Suspending callback that dispatches an OpenSessionMenuAction with no payload; the lazy web-view
 * holder is handed to getWebViewState only at invocation time.
 */
package app.youtube

import app.bridge.OpenSessionMenuAction
import app.webview.SrsWebView
import kotlinx.coroutines.CoroutineScope

internal class EmitEmptyEventOne(
    private val settingsStore: Lazy<SrsWebView>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        getWebViewState(settingsStore)
            .dispatchEvent(OpenSessionMenuAction())
    }
}

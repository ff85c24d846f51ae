/*
 * Suspending callback that dispatches a payload-free AppSidebarOpened event; the lazy web-view
 * holder goes to getWebViewState only when invoked.
 */
package app.youtube

import app.bridge.BridgeEvent
import app.webview.SrsWebView
import kotlinx.coroutines.CoroutineScope

internal class EmitEmptyEventFour(
    private val settingsStore: Lazy<SrsWebView>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        getWebViewState(settingsStore)
            .dispatchEvent(BridgeEvent.AppSidebarOpened())
    }
}

/*
 * Dispatches a PauseAction through getWebViewState applied to the lazy SrsWebView, once per
 * invocation.
 */
package app.youtube

import app.bridge.PauseAction
import app.webview.SrsWebView
import kotlinx.coroutines.CoroutineScope

class EventEmitter(
    private val settings: Lazy<SrsWebView>,
) : SuspendingJob<Unit> {
    override suspend fun invokeScoped(scope: CoroutineScope) =
        getWebViewState(settings).dispatchEvent(PauseAction())
}

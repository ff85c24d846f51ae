/*
 * Suspending callback that dispatches a payload-free PrevSubtitleAction; the lazy web-view holder
 * goes to getWebViewState only when invoked.
 */
package app.youtube

import app.bridge.PrevSubtitleAction
import app.webview.SrsWebView
import kotlinx.coroutines.CoroutineScope

internal class EmitEmptyEventThree(
    private val settingsStore: Lazy<SrsWebView>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        getWebViewState(settingsStore)
            .dispatchEvent(PrevSubtitleAction())
    }
}

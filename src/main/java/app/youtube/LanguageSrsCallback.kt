/*
 * Forwards language changes and SRS card or status messages from the dispatcher to the web view.
 * Each callback launches a coroutine on Dispatchers.Default in the supplied scope and returns at
 * once, so dispatch is asynchronous and separate launches have no ordering guarantee between them.
 */
package app.youtube

import app.bridge.AppLangChanged
import app.bridge.AppMessage
import app.bridge.BridgeEvent
import app.bridge.ReviewCreateCardResponse
import app.srs.home.SrsMessageDispatcher
import app.webview.SrsWebView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LanguageSrsCallback internal constructor(
    private val scope: CoroutineScope,
    private val settingsStore: Lazy<SrsWebView>,
) : SrsMessageDispatcher.SrsListener {
    override fun onLanguageChanged(languageCode: String) {
        scope.launch(Dispatchers.Default) {
            getWebViewState(settingsStore)
                .dispatchEvent(AppLangChanged(languageCode))
        }
    }

    override fun onSrsUpdate(srsMessage: AppMessage.DictionarySendCard) {
        scope.launch(Dispatchers.Default) {
            // The payload must be non-null; otherwise the !! throws NullPointerException inside
            // the launched coroutine, not in the caller. The same holds for onSrsStatus.
            getWebViewState(settingsStore)
                .dispatchEvent(ReviewCreateCardResponse(srsMessage.payload!!))
        }
    }

    override fun onSrsStatus(srsMessage: AppMessage.MessageFromMm) {
        scope.launch(Dispatchers.Default) {
            getWebViewState(settingsStore)
                .dispatchEvent(BridgeEvent.MessageFromMm(srsMessage.payload!!))
        }
    }
}

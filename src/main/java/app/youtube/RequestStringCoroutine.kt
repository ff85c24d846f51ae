package app.youtube

import app.bridge.AppMessage
import app.bridge.ConfirmCreateCardMessage
import app.webview.SrsWebView
import kotlinx.coroutines.CoroutineScope

fun RequestStringCoroutine(
    callback: (AppMessage) -> Unit,
    message: AppMessage,
    webView: SrsWebView,
): suspend CoroutineScope.() -> Unit = {
    // A failure while sending the card is reported back as an unconfirmed creation.
    val confirmed = try {
        // A null payload throws before the callback runs, so nothing is sent to it.
        callback(AppMessage.DictionarySendCard(message.payload!!))
        // Confirmation is sent only if the callback returned without throwing.
        webView.dispatchEvent(ConfirmCreateCardMessage(true))
    } catch (e: Exception) {
        webView.dispatchEvent(ConfirmCreateCardMessage(false))
    }
}

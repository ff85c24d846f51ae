/*
 * Reads the first clipboard item's text and, if there is none, shows a short toast; otherwise it
 * passes the text with the request's flags to the view model and sends the result to the web view,
 * asking it to clear and, for a URL, to set read mode.
 */
package app.srs.home

import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import app.bridge.AppMessage
import app.bridge.BridgeEvent
import app.core.isValidUrl
import app.webview.R
import app.webview.SrsWebView
import kotlinx.coroutines.CoroutineScope

class ClipboardPaste(
    private val webView: SrsWebView,
    private val context: Context,
    private val viewModel: SrsHomeViewModel,
    private val request: AppMessage
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val activity = webView.webView
        // A missing web view, context, clipboard service or primary clip leaves this null, which
        // ends in the toast branch.
        val clipboard = (activity?.context?.getSystemService("clipboard") as? ClipboardManager)?.primaryClip

        val firstText = clipboard
            ?.getItemAt(0)
            ?.text
            ?.toString()

        if (firstText == null) {
            Toast.makeText(
                context,
                context.getString(R.string.clipboard_empty),
                Toast.LENGTH_SHORT
            ).show()
        } else {
            // request must be a ClipboardRequest, or this cast throws ClassCastException.
            val readOnly = (request as AppMessage.ClipboardRequest).isReadOnly
            val allowed = (request as AppMessage.ClipboardRequest).isAllowed
            val set = viewModel.fetchSrsData(firstText, readOnly, allowed)
            // willSetReadMode is checked on the raw clipboard text, not on the fetched result.
            webView.dispatchEvent(
                BridgeEvent.ClipboardSetText(
                    content = set,
                    willClear = true,
                    willSetReadMode = firstText.isValidUrl()
                )
            )
        }
    }
}

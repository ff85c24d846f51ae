/*
 * Probes an invisible, JavaScript-enabled WebView for four script and CSS features. If any check
 * fails, it logs an exception listing every result and shows an update prompt. The probe runs in a
 * coroutine launched from the AndroidView update callback, and its outcome reaches the UI only
 * through the showDialog state.
 */
package app.dialog

import android.webkit.WebView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import app.component.AppDialog
import app.core.AppLogger
import app.core.openUrl
import app.web.script.supportsCssLayers
import app.web.script.supportsFontFace
import app.web.script.supportsNullishCoalescing
import app.web.script.supportsOptionalChaining
import kotlinx.coroutines.launch

@Composable
fun CheckWebViewJavascriptSupport() {
    // Only the failing probe sets this to true.
    var showDialog by remember { mutableStateOf(false) }
    // Once set by any dialog action, this keeps the prompt hidden for as long as the remembered
    // state lives.
    var remindLater by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Alpha 0 keeps the view in the layout but invisible, so it exists only to run the checks.
    AndroidView(factory = { context ->
        WebView(context).apply {
            settings.javaScriptEnabled = true
        }
    }, modifier = Modifier.alpha(0f), update = { webView ->
        scope.launch {
            // The && chain stops at the first failing check; if all pass, nothing is logged and
            // the dialog stays hidden.
            if (webView.supportsOptionalChaining() &&
                webView.supportsNullishCoalescing() &&
                webView.supportsFontFace() &&
                webView.supportsCssLayers()
            ) {
                return@launch
            }
            // Run every check again so the report lists each result
            val supportsOptionalChaining = webView.supportsOptionalChaining()
            val supportsNullishCoalescing = webView.supportsNullishCoalescing()
            val supportsFontFace = webView.supportsFontFace()
            val supportsCssLayers = webView.supportsCssLayers()
            val exception = IllegalStateException(
                "WebView does not support required JavaScript features. Optional chaining: $supportsOptionalChaining, Nullish coalescing: $supportsNullishCoalescing, CSS font face: $supportsFontFace, CSS layer: $supportsCssLayers",
            )
            AppLogger.logException(exception)
            showDialog = true
        }
    })

    // Both flags are needed: a later probe failure can set showDialog again, but remindLater keeps
    // the prompt closed.
    if (showDialog && !remindLater) {
        val ctx = LocalContext.current
        // Confirm, cancel and dismiss all set remindLater and clear showDialog; only confirm also
        // opens the store page.
        AppDialog(title = "Update WebView Required", text = "It looks like your Android WebView is outdated. This may cause some features of the app to not work correctly. To ensure the best experience, please update WebView through the Play Store.", confirmButtonText = "Update now", dismissText = "Remind me later", onConfirm = {
            remindLater = true
            showDialog = false
            openUrl(
                ctx,
                "https://play.google.com/store/apps/details?id=com.google.android.webview",
            )
        }, onCancel = {
            remindLater = true
            showDialog = false
        }, onDismiss = {
            remindLater = true
            showDialog = false
        })
    }
}

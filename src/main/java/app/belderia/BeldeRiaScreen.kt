/*
 * Shows a full-screen web view whose pages are served from the app's lang/ assets under the host
 * of a fixed URL, with a loading indicator drawn over it. A lazily built SrsWebView bridge links
 * the page to viewModel.srsApiHandler. When the page reports InstallReady, the bridge sends the
 * chosen language back. When it reports InstallDone, the screen navigates home. Theme and
 * bottom-margin events reach the page through the web view client and update callbacks, each sent
 * in a coroutine on the screen's scope.
 */
package app.belderia

import android.net.Uri
import android.webkit.WebView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.webkit.WebViewAssetLoader
import app.bridge.AppMessage
import app.bridge.BridgeEvent
import app.srs.home.AssetPathHandler
import app.srs.home.AssetWebViewClient
import app.webview.SrsWebView
import app.webview.rememberSrsWebViewJsInterface
import app.dialog.ComposedWebView
import app.component.LoadingIndicator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.androidx.compose.koinViewModel

@Composable()
public fun BeldeRiaScreen(viewModel: BeldeRiaViewModel=koinViewModel(), isDarkTheme: Boolean=false, language: String?, navigateToHome: () -> Unit) {
        val scope = rememberCoroutineScope()
        // Coroutines launched later read this State, so they send the current theme rather than
        // the value from the first composition.
        val isDarkTheme2 = rememberUpdatedState(isDarkTheme)
        // Takes the navigation bar's bottom inset in dp and truncates it to an Int, so 47.6
        // becomes 47.
        val bottomMargin = rememberUpdatedState((WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding().value * 1.0f).toInt())
        // The bridge is built on first access to value; the page is the only source of its events.
        val webViewRef = rememberSrsWebViewJsInterface({ ->
            SrsWebView("languageWebView", "rendaliaCoreApiTransmit", viewModel.srsApiHandler) { event: AppMessage ->
                if (event is AppMessage.InstallReady) {
                    scope.launch {
                        // A null language is sent as an empty string.
                        this@SrsWebView.dispatchEvent(BridgeEvent.InstallSetLang(language ?: ""))
                    }
                } else if (event is AppMessage.InstallDone) {
                    navigateToHome()
                }
            }
        })
        val context = LocalContext.current
        val url = Uri.parse("https://study.example/")
        Box(Modifier.fillMaxSize()) {
            val host = url.getHost()
           // If the host cannot be parsed, it falls back to study.example.
           ComposedWebView(Modifier.fillMaxSize(), "https://study.example/", webViewRef.value, AssetWebViewClient(WebViewAssetLoader.Builder().setDomain(host ?: "study.example").addPathHandler("/", AssetPathHandler("lang/", context)).addPathHandler("/assets/", AssetPathHandler("lang/assets/", context)).build(), { webView: WebView ->
                sendDarkThemeUpdate(scope, webViewRef, isDarkTheme2, null)
                sendTimeoutMessage(webViewRef.value, scope, bottomMargin.value)
           }), onUpdate = { webView: WebView? ->
                sendDarkThemeUpdate(scope, webViewRef, isDarkTheme2, webView)
           }, onCreated = { webView: WebView ->
               webViewRef.value.webView = webView
            }, onAction = { ->
            webViewRef.value.destroy()
            })

            // Placed after the web view in the Box, so it draws on top.
            LoadingIndicator()
        }
}

private fun sendDarkThemeUpdate(scope: CoroutineScope, webViewRef: Lazy<SrsWebView>, isDarkTheme2: State<Boolean>, webView: WebView?) {
    scope.launch {
         webViewRef.value.dispatchEvent(BridgeEvent.SetThemeLegacy(isDarkTheme2.value))
    }
}

/**
 * For example, an inset of 0 becomes 32, while an inset of 24 stays 24.
 */
private fun sendTimeoutMessage(webViewRef: SrsWebView, scope: CoroutineScope, bottomMargin: Int) {
        // Falls back to 32 when no bottom inset is reported
        val i = if (bottomMargin <= 0) 32 else bottomMargin
        scope.launch {
            webViewRef.dispatchEvent(BridgeEvent.LangSetBottomMargin(i))
        }
}

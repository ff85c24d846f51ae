/*
 * Shows a dictionary web page, served from the app's bundled assets, inside a WebView and relays
 * messages both ways. Messages from the page go through an SrsWebView interface: DictionaryReady
 * sends the token back, MessageFromMm is sent back as an event, a fixed set of other types goes to
 * onDictionaryMessage, and the rest are dropped. Each LaunchedEffect pushes its input into the
 * page through the same interface: token, memory message, Base64 OCR text or theme. The theme is
 * read from updated state, so delayed callbacks see the current value.
 */
package dictionary

import androidx.compose.foundation.layout.imePadding
import android.net.Uri
import android.webkit.WebView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.webkit.WebViewAssetLoader
import app.srs.home.AssetPathHandler
import app.srs.home.AssetWebViewClient
import app.webview.SrsWebView
import app.bridge.AppMessage
import app.bridge.BridgeEvent
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Base64
import app.webview.rememberSrsWebViewJsInterface
import org.koin.androidx.compose.koinViewModel
import app.dialog.ComposedWebView

@Composable
fun DictionaryView(
    modifier: Modifier = Modifier,
    viewModel: ImageRequest = koinViewModel(),
    message: String?,
    dictionaryMessage: String?,
    onMessageFromMemoryToDictionary: () -> Unit,
    ocr: ComponentContainer?,
    onDictionaryMessage: (AppMessage) -> Unit,
    isDarkTheme: Boolean,
    sendOcrSettings: Boolean,
    onResetOcr: () -> Unit,
    bottomPadding: Float
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()


    // Wrapped in updated state so that isDarkTheme(), called from coroutines launched earlier,
    // reads the latest theme rather than the one captured at composition.
    val isDarkThemeState = rememberUpdatedState(isDarkTheme)
    // Result is not used
    rememberUpdatedState((WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding().value * 1.0f).toInt())
    // Any change to viewModel, scope, onDictionaryMessage or message builds a new factory. The
    // DictionaryReady reply uses the message captured when the factory was built and sends an
    // empty string if it was null.
    val jsInterfaceFactory = remember(viewModel, scope, onDictionaryMessage, message) { {
        SrsWebView(
            webViewName = "dictionaryWebView",
            name = "rendaliaCoreApiTransmit",
            srsApiHandler = viewModel.srsApiHandler,
            onWebViewMessage = { msg ->
                println("[WebView Dictionary] Received message: $msg")
                if (msg is AppMessage.DictionaryReady) {
                    scope.launch {
                        dispatchEvent(BridgeEvent.DictionarySetToken(message ?: ""))
                    }
                }

                if (msg is AppMessage.MessageFromMm) {
                    scope.launch {
                        dispatchEvent(BridgeEvent.MessageFromMm(msg.payload ?: ""))
                    }
                }

                // Forward the remaining dictionary messages to the caller
                when (msg) {
                    is AppMessage.DictionaryStatusChanged,
                    is AppMessage.DictionarySendCard,
                    is AppMessage.OcrClearText,
                    is AppMessage.BottomSheetChangedRoute,
                    is AppMessage.MessageToMm,
                    is AppMessage.MmAudioPlay,
                    is AppMessage.MmAudioStop,
                    is AppMessage.MmAudioPause,
                    is AppMessage.MmAudioResume,
                    -> onDictionaryMessage(msg)
                    else -> { }
                }
            }
        )
    } }
    val jsInterface = rememberSrsWebViewJsInterface(jsInterfaceFactory)
    // A snapshot taken during composition. The WebView callbacks below close over it, while the
    // effects read jsInterface.value when they dispatch.
    val jsInterfaceValue = jsInterface.value

    // Re-sends the token each time message changes. A null message sends nothing.
    LaunchedEffect(message) {
        if (message != null) {
            scope.launch {
                jsInterface.value.dispatchEvent(
                    BridgeEvent.DictionarySetToken(message)
                )
            }
        }
    }

    // The callback runs only after a non-null message has been dispatched. A null value does
    // nothing.
    LaunchedEffect(dictionaryMessage) {
        scope.launch {
            if (dictionaryMessage != null) {
                println("[WebView Dict dispatching MM message] Dispatching message: $dictionaryMessage")
                jsInterface.value.dispatchEvent(BridgeEvent.MessageFromMm(dictionaryMessage))
                onMessageFromMemoryToDictionary()
            }
        }
    }

    LaunchedEffect(ocr) {
        scope.launch {
            // String.toByteArray() uses UTF-8, so the page receives the text as a Base64 string of
            // its UTF-8 bytes alongside the language, image and file name.
            if(ocr != null) {
                jsInterface.value.dispatchEvent(
                    BridgeEvent.OcrSetText(Base64.getEncoder().encodeToString(ocr.text.toByteArray()), ocr.language, ocr.image, ocr.fileName)
                )
            }
        }
    }

    // onResetOcr runs on every change of sendOcrSettings, including the first composition and
    // changes to false. If sendOcrSettings is true but ocr is null, nothing is sent and the reset
    // still happens.
    LaunchedEffect(sendOcrSettings) {
        scope.launch {
            if(sendOcrSettings && ocr != null) {
                jsInterface.value.dispatchEvent(
                    BridgeEvent.OcrSetText(Base64.getEncoder().encodeToString(ocr.text.toByteArray()), ocr.language, ocr.image, ocr.fileName)
                )
            }

            onResetOcr()
        }
    }

    // The height comes straight from bottomPadding in dp; for example, 300f gives a 300.dp tall
    // box.
    Box(modifier = modifier.fillMaxWidth().height(bottomPadding.dp)) {

        val dictWebUrl = Uri.parse("https://study.app.example/")

        // Requests to the page's host are answered from local assets: "/" maps to dict/ and
        // "/assets/" maps to dict/assets/. The fixed host is used if parsing yields none.
        val assetLoader = WebViewAssetLoader.Builder()
            .setDomain(dictWebUrl.host ?: "study.app.example")
            .addPathHandler(
                "/",
                AssetPathHandler("dict/", context)
            )
            .addPathHandler(
                "/assets/",
                AssetPathHandler("dict/assets/", context)
            )
            .build()

        fun isDarkTheme(): Boolean {
            return isDarkThemeState.value
        }

        // The webView argument is ignored; the theme goes through the interface snapshot.
        fun updateDarkTheme(webView: WebView?) {
            val isDark = isDarkTheme()
            scope.launch {
                // Use the jsInterfaceValue defined above
                jsInterfaceValue.dispatchEvent(BridgeEvent.SetThemeLegacy(isDark))
            }
        }


        // onCreated attaches the WebView to the interface, and onAction destroys that interface.
        ComposedWebView(
            modifier = modifier.fillMaxSize().imePadding(),
            webViewJsInterface = jsInterfaceValue,
            onCreated = { webView ->
                jsInterfaceValue.webView = webView
                println("SrsWebViewJsInterface dictionaryWebView onStart")
            },
            onAction = {
                jsInterfaceValue.destroy()
            },
            webViewClient = AssetWebViewClient(
                assetLoader,
                { webView ->
                    scope.launch {
                        // The theme is sent 500 ms after the client callback fires rather than at
                        // once.
                        delay(500)
                        updateDarkTheme(null)
                    }
                }
            ),
            url = dictWebUrl.toString(),
            onUpdate = { webView ->
                updateDarkTheme(webView)
            }

        )
    }
}

/*
 * Hosts a web page inside Compose by wrapping an AppWebView in AndroidView and tying it to the
 * surrounding lifecycle. The composable builds the view once through createWebView, which stores
 * it in a remembered ObjectRef so that lifecycle callbacks registered later can reach it. The
 * composable's measured size flows from onSizeChanged into two int states, and the update step
 * copies them into the view's layout params. Page console output is scanned for a version string
 * and warning or error messages are logged. A DisposableEffect keyed on the lifecycle owner
 * registers the observer and hands back a WebViewDisposer to undo it.
 */
package app.dialog

import app.sync.CoreScope
import android.content.Context
import android.content.pm.ApplicationInfo
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import co.touchlab.kermit.Logger
import com.rendalia.android.component.webview.AppWebView
import kotlin.jvm.internal.Ref

private val log = Logger(CoreScope.loggerConfig(), "WebView")
/**
 * Maps lifecycle events to actions: ON_START passes the current view, which may still be null, to
 * onStart. ON_RESUME redraws the view only if it is attached to a window. All other events are
 * ignored.
 */
private fun handleLifecycleEvent(
    onStart: (WebView?) -> Unit,
    ref: Ref.ObjectRef<AppWebView?>,
    owner: LifecycleOwner,
    event: Lifecycle.Event
) {
    when (event) {
        Lifecycle.Event.ON_START -> onStart(ref.element)
        Lifecycle.Event.ON_RESUME -> {
            val actual = ref.element
            if (  actual?.isAttachedToWindow == true) {
                // Posting defers the layer swap until the view's queued work has run.
                actual.post { boostLayerType(  actual) }
            }
        }
        else -> Unit
    }
}

/**
 * Switches to a software layer and then returns to a hardware layer 350 ms later on the main
 * thread, which forces the view to redraw.
 */
private fun boostLayerType(  view: AppWebView) {
    view.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
    Handler(Looper.getMainLooper()).postDelayed({ restoreLayerType(  view) }, 350L)
}

private fun restoreLayerType(  view: AppWebView) {
    view.setLayerType(View.LAYER_TYPE_HARDWARE, null)
}

/**
 * These no-op functions serve as default arguments so that callers may omit any callback.
 */
private fun noopWebViewCreated(it: AppWebView) {}

private fun noopAction() {}

private fun noopProgress(progress: Int) {}

private fun noopWebViewCallback(v: WebView?) {}

private fun noopVersionCallback(it: String) {}

private fun getHeight(heightState: MutableIntState) = heightState.intValue
private fun setHeight(heightState: MutableIntState, value: Int) {
    heightState.intValue = value
}

private fun getWidth(widthState: MutableIntState) = widthState.intValue
private fun setWidth(widthState: MutableIntState, value: Int) {
    widthState.intValue = value
}

private fun noopWebViewUpdate(v: WebView?) {}

/**
 * Stores the composable's measured pixel size. Because update reads these states, AndroidView
 * re-runs it whenever they change.
 */
private fun onSizeChanged(
    widthState: MutableIntState,
    heightState: MutableIntState,
    size: IntSize
) {
    setWidth(widthState, size.width)
    setHeight(heightState, size.height)
}

private fun createWebView(
    webViewClient: WebViewClient,
    webViewChromeClient: WebChromeClient,
    webViewJsInterface: WebViewJsBridge,
    ref: Ref.ObjectRef<AppWebView?>,
    onCreated: (AppWebView) -> Unit,
    url: String,
    ctx: Context
): AppWebView = AppWebView(ctx).apply {
    // The transparent background lets the composable behind the view show through until the page
    // paints.
    setBackgroundColor(Color.TRANSPARENT)
    this.webViewClient = webViewClient
    webChromeClient = webViewChromeClient

    addJavascriptInterface(webViewJsInterface, webViewJsInterface.name)
    with(settings) {
        javaScriptEnabled = true
        domStorageEnabled = true
        databaseEnabled = true
        useWideViewPort = true
        cacheMode = WebSettings.LOAD_DEFAULT
        allowFileAccess = true
    }
    // The view is stored in ref before loadUrl, so lifecycle callbacks and onCreated see it before
    // any page event occurs.
    ref.element = this
    onCreated(this)
    // Loading happens last, so the first load already passes through the clients and the JS bridge
    // set above.
    loadUrl(url)
}

private fun applyLayoutParams(
    onWebViewCallback: (WebView?) -> Unit,
    heightState: MutableIntState,
    widthState: MutableIntState,
    view: AppWebView
) {
    // The view starts at 0 by 0 until the first onSizeChanged reports a real size.
    view.layoutParams = ViewGroup.LayoutParams(
        /* width = */ getWidth(widthState),
        /* height = */ getHeight(heightState)
    )
    onWebViewCallback(view)
}

private fun DisposableEffectScope.observeLifecycle(
    owner: LifecycleOwner,
    onStart: (WebView?) -> Unit,
    ref: Ref.ObjectRef<AppWebView?>,
    onDispose: () -> Unit,
): WebViewDisposer {
    // addObserver replays the events up to the owner's current state, so an owner that has already
    // resumed triggers ON_START and ON_RESUME at once.
    val observer = LifecycleEventObserver { owner, event ->
        handleLifecycleEvent(onStart, ref, owner, event)
    }
    owner.lifecycle.addObserver(observer)

    return WebViewDisposer(
        owner = owner,
        observer = observer,
        onDispose = onDispose,
    )
}

@Composable
fun ComposedWebView(
    modifier: Modifier = Modifier,
    url: String,
    webViewJsInterface: WebViewJsBridge,
    webViewClient: WebViewClient,
    webViewChromeClient: WebChromeClient? = null,
    onWebViewCallback: (WebView?) -> Unit = ::noopWebViewCallback,
    onUpdate: (WebView?) -> Unit = ::noopWebViewUpdate,
    onCreated: (AppWebView) -> Unit = ::noopWebViewCreated,
    onAction: () -> Unit = ::noopAction,
    onProgress: (Int) -> Unit = ::noopProgress,
    onVersion: (String) -> Unit = ::noopVersionCallback,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // ObjectRef is a plain holder, not State. Writing to it never causes recomposition, and
    // remember keeps the same holder across recompositions.
    val ref = remember { Ref.ObjectRef<AppWebView?>() }

    // Tests the debuggable bit in the app flags. Remote content debugging is a process-wide switch
    // that is turned on at each composition of a debuggable app.
    val debugBuildSet = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    if (debugBuildSet) {
        WebView.setWebContentsDebuggingEnabled(true)
    }
    val heightState = remember { mutableIntStateOf(0) }
    val widthState = remember { mutableIntStateOf(0) }
    // The built-in client is used only when the caller passes no client, so a caller's client gets
    // neither version detection nor progress reporting.
    val webViewChromeClient2 =
        webViewChromeClient ?: object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                consoleMessage?.message()?.let { msg ->
                    if (msg.contains("ACME MEMORY VERSION")) {
                        // The regex picks the first semantic version. For example, "ACME MEMORY
                        // VERSION 2.4.1-rc.3" yields "2.4.1-rc.3": the digits match 2.4.1, the
                        // -\w+ part matches -rc and the optional group matches .3.
                        val version = Regex("(\\d+\\.\\d+\\.\\d+(?:-\\w+(\\.\\d+)?)?)").find(msg)?.value
                        if (version != null) {
                            onVersion(version)
                        }
                    }
                }

                return if (consoleMessage?.messageLevel() == ConsoleMessage.MessageLevel.WARNING
                    ||
                    consoleMessage?.messageLevel() == ConsoleMessage.MessageLevel.ERROR
                ) {
                    val logString = "${webViewJsInterface.name} WebView ${consoleMessage.messageLevel()}: ${consoleMessage.message()}, sourceId: ${consoleMessage.sourceId()}, lineNumber: ${consoleMessage.lineNumber()}"
                    if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.WARNING) {
                        log.w { logString }
                    } else {
                        log.e { logString }
                    }
                    // Warnings and errors are logged here but still return false, so the message
                    // is reported as not handled.
                    false
                } else {
                    super.onConsoleMessage(consoleMessage)
                }
            }

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // newProgress is the page load percentage, from 0 to 100.
                onProgress(newProgress)
                super.onProgressChanged(view, newProgress)
            }
        }
    val modifier2 = modifier
        .onSizeChanged { size ->
            onSizeChanged(widthState, heightState, size)
        }
    // Keyed on the callback, so the update lambda is rebuilt only when onWebViewCallback changes.
    val update = remember(onWebViewCallback) {
        { view: AppWebView ->
            applyLayoutParams(onWebViewCallback, heightState, widthState, view)
        }
    }
    AndroidView(
        factory = { ctx ->
            createWebView(
                webViewClient = webViewClient,
                webViewChromeClient = webViewChromeClient2,
                webViewJsInterface = webViewJsInterface,
                ref = ref,
                onCreated = onCreated,
                url = url,
                ctx = ctx,
            )
        },
        modifier = modifier2,
        update = update,
        onRelease = { it.destroy() },
    )

    // When the owner changes or this leaves composition, the returned disposer stops observing;
    // the view is destroyed when it leaves composition.
    DisposableEffect(lifecycleOwner) {
        // A new owner disposes the previous registration, which removes the old observer and calls
        // onAction, before observing the new one.
        observeLifecycle(
            owner = lifecycleOwner,
            onStart = onUpdate,
            ref = ref,
            onDispose = onAction,
        )
    }
}

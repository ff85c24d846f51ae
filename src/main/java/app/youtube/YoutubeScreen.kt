package app.youtube

import android.view.SurfaceView
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.exoplayer.ExoPlayer
import app.bridge.AppMessage
import app.bridge.ConfirmCreateCardMessage2
import app.bridge.GenerateSubtitlesMessage
import app.bridge.GetAppLangMessage
import app.bridge.GetAutoEnableVideoMessage
import app.bridge.GetThemeSettingMessage
import app.bridge.PrepareAudio
import app.bridge.PrepareAudioProgress
import app.bridge.PrepareScreenshotMessage
import app.bridge.RecordVideoMessage
import app.dialog.ComposedWebView
import app.player.PlayerConfig
import app.srs.home.SrsMessageDispatcher
import app.webview.SrsWebView
import app.webview.rememberSrsWebViewJsInterface
import env.ImageRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** The page the YouTube screen opens; a setting points it elsewhere (a local page in tests and runs). */
fun youtubeUrl(): String = ImageRequest.getEnvString("RENDALIA_YOUTUBE_URL") ?: "https://m.youtube.com/"

/**
 * The in-app YouTube browser: a web view with back/forward history and full screen, the media3
 * player the page's screenshots and clips are taken from, and the handlers of the page's messages.
 * A card the page confirms goes to [onMessage] (SRS home's handler) as a DictionarySendCard;
 * SRS home's [dispatcher] sends language changes and card answers back to this page.
 */
@Composable
fun Screen(
    state: YoutubeScreenState,
    dispatcher: SrsMessageDispatcher,
    appLanguage: String,
    isDarkTheme: Boolean,
    onMessage: (AppMessage) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    autoEnableVideo: Boolean = true,
    config: PlayerConfig = remember { PlayerConfig() },
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val player = remember { ExoPlayer.Builder(context).build() }
    val surfaceView = remember { SurfaceView(context) }
    val videoWidth = remember { mutableStateOf(0) }
    val videoHeight = remember { mutableStateOf(0) }
    val currentJob = remember { mutableStateOf<Job?>(null) }
    val autoEnable = remember { mutableStateOf(autoEnableVideo) }
    val page = remember { mutableStateOf(NavigationState(false, false, youtubeUrl())) }
    val webView: MutableState<WebView?> = remember { mutableStateOf(null) }
    val language by rememberUpdatedState(appLanguage)
    val dark by rememberUpdatedState(isDarkTheme)
    val sendOn by rememberUpdatedState(onMessage)
    val bridge = rememberSrsWebViewJsInterface {
        SrsWebView("youtubeWebView", "rendaliaCoreApiTransmit", state.srsApiHandler) { message ->
            createState(state, this, message, page.value.url, { sendOn(it) }, language, dark, player,
                surfaceView, config, currentJob, autoEnable, scope)?.let { block -> scope.launch(block = block) }
        }
    }
    remember { dispatcher.addListener(LanguageSrsCallback(scope, bridge)) }
    DisposableEffect(player) {
        val listener = VideoSizeListener(videoWidth, videoHeight)
        player.addListener(listener)
        PlayerListenerDisposable(player, listener)
    }
    DisposableEffect(player) { PlayerReleaseDisposable(player) }
    LaunchedEffect(Unit) { StartPythonCoroutine(context).invoke(this) }
    LaunchedEffect(webView.value) {
        val view = webView.value ?: return@LaunchedEffect
        PageLoadPoller(mutableStateOf(view)).invoke(this)
    }
    BackHandler {
        val view = webView.value
        if (view != null && page.value.canGoBack) view.goBack() else onClose()
    }
    Box(modifier.fillMaxSize()) {
        // The player's surface: screenshots are copied from it.
        AndroidView({ surfaceView }, Modifier.size(videoWidth.value.coerceAtLeast(1).dp, videoHeight.value.coerceAtLeast(1).dp))
        ComposedWebView(
            modifier = Modifier.fillMaxSize(),
            url = youtubeUrl(),
            webViewJsInterface = bridge.value,
            webViewClient = WebViewClient(),
            webViewChromeClient = (context as? ComponentActivity)?.let { NavigationChromeClient({ page.value = it }, it) },
            onCreated = { view ->
                bridge.value.webView = view
                webView.value = view
            },
            onAction = { bridge.value.destroy() },
        )
    }
}

/** The job that answers one message of the page, or null when the screen leaves it alone. */
fun createState(
    state: YoutubeScreenState,
    srs: SrsWebView,
    message: AppMessage,
    pageUrl: String,
    onMessage: (AppMessage) -> Unit,
    appLanguage: String,
    isDarkTheme: Boolean,
    player: ExoPlayer,
    surfaceView: SurfaceView,
    config: PlayerConfig,
    currentJob: MutableState<Job?>,
    autoEnable: MutableState<Boolean>,
    scope: CoroutineScope,
): (suspend CoroutineScope.() -> Unit)? {
    val context = surfaceView.context
    return when (message) {
        is GetAppLangMessage -> { EmitStringEvent(srs, appLanguage).let { job -> { job(this) } } }
        is GetThemeSettingMessage -> { EmitBooleanEvent(srs, isDarkTheme).let { job -> { job(this) } } }
        is PrepareAudio -> { JobRestarter(pageUrl, context, srs, scope, message, currentJob).let { job -> { job(this) } } }
        is PrepareAudioProgress -> { CacheFileLoader(context, message, srs).let { job -> { job(this) } } }
        is PrepareScreenshotMessage -> PrepareMediaSourceCoroutine(context, message, srs, player, surfaceView)
        is RecordVideoMessage -> { ScreenshotCapture(context, message, "YouTubeScreen", pageUrl, srs, player, surfaceView, config).let { job -> { job(this) } } }
        is GenerateSubtitlesMessage -> DownloadWhisperSubtitlesCoroutine(context, message, pageUrl, state, srs, "YouTubeScreen")
        is GetAutoEnableVideoMessage -> SetLoadingCoroutine(srs, autoEnable)
        is ConfirmCreateCardMessage2 -> RequestStringCoroutine(onMessage, message, srs)
        else -> null
    }
}

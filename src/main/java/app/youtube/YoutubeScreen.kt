/*
 * Hosts the in-app YouTube page. Its address comes from a setting, with the mobile site as the
 * fallback. Screen wires a bridge, a web view, an ExoPlayer and that player's SurfaceView
 * together. For each message the page sends through the bridge, createState picks a coroutine
 * block, and the block is launched in the composition's scope; a message it does not know launches
 * nothing. Effects keep the page told of theme and sidebar changes, hand the player to its
 * listener and disposal objects, and run PageLoadPoller for each new web view. The control bar's
 * buttons launch their own event jobs on the same bridge.
 */
package app.youtube

import android.view.SurfaceView
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.exoplayer.ExoPlayer
import app.R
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
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

/** The page the YouTube screen opens; a setting points it elsewhere (a local page in tests and runs). */
fun youtubeUrl(): String = ImageRequest.getEnvString("RENDALIA_YOUTUBE_URL") ?: "https://m.youtube.com/"

/**
 * The in-app YouTube browser: a web view with back/forward history and full screen, the media3
 * player the page's screenshots and clips are taken from, and the handlers of the page's messages.
 * A card the page confirms goes to [onMessage] (SRS home's handler) as a DictionarySendCard;
 * SRS home's [dispatcher] sends language changes and card answers back to this page. The page is
 * told when [isDarkTheme] changes and when SRS home's side navigation opens ([isSidebarOpen]); the
 * control bar under it sends the player and session actions.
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
    isSidebarOpen: Boolean = false,
) {
    // Used to build the player and the surface, and cast to ComponentActivity for the chrome
    // client.
    val context = LocalContext.current
    // Jobs launched here, from messages, effects and buttons, are cancelled when Screen leaves the
    // composition.
    val scope = rememberCoroutineScope()
    // Built once per entry into the composition; the same instance is passed to every message job
    // and to both player effects below.
    val player = remember { ExoPlayer.Builder(context).build() }
    // The one surface that is hosted below and passed to createState, so screenshot jobs copy from
    // the view actually on screen.
    val surfaceView = remember { SurfaceView(context) }
    // Both sizes stay 0 until VideoSizeListener writes them; the surface is then drawn at 1dp by
    // 1dp because of coerceAtLeast(1).
    val videoWidth = remember { mutableStateOf(0) }
    val videoHeight = remember { mutableStateOf(0) }
    // Shared with JobRestarter, so a PrepareAudio message can see and replace the job of the
    // previous one.
    val currentJob = remember { mutableStateOf<Job?>(null) }
    // Seeded from autoEnableVideo only on first composition; later values of that parameter are
    // not read.
    val autoEnable = remember { mutableStateOf(autoEnableVideo) }
    // Starts with both navigation flags false and the start URL; the chrome client replaces it,
    // and its url is read as pageUrl when a message arrives.
    val page = remember { mutableStateOf(NavigationState(false, false, youtubeUrl())) }
    // Null until ComposedWebView's onCreated runs; BackHandler and the poller effect both wait on
    // it.
    val webView: MutableState<WebView?> = remember { mutableStateOf(null) }
    // These three are read inside the long-lived bridge lambda, so updated state gives the latest
    // values without building a new bridge.
    val language by rememberUpdatedState(appLanguage)
    val dark by rememberUpdatedState(isDarkTheme)
    val sendOn by rememberUpdatedState(onMessage)
    // A Lazy<SrsWebView>; its value is given the web view in onCreated and is destroyed through
    // onAction.
    val bridge = rememberSrsWebViewJsInterface {
        // For each message, this lambda passes the SrsWebView itself (this) as srs, so replies go
        // back through the same bridge.
        SrsWebView("youtubeWebView", "rendaliaCoreApiTransmit", state.srsApiHandler) { message ->
            createState(state, this, message, page.value.url, { sendOn(it) }, language, dark, player,
                surfaceView, config, currentJob, autoEnable, scope)?.let { block -> scope.launch(block = block) }
        }
    }
    // Keyed on dispatcher: a new dispatcher first removes the listener from the old one, then adds
    // a fresh one.
    DisposableEffect(dispatcher) {
        val listener = LanguageSrsCallback(scope, bridge)
        dispatcher.addListener(listener)
        onDispose { dispatcher.removeListener(listener) }
    }
    // Read through updated state so the snapshotFlow below sees each new isSidebarOpen.
    val sidebar by rememberUpdatedState(isSidebarOpen)
    // drop(1) skips the theme at first composition, so only later changes launch EmitFlagEvent.
    // The page asks for the starting theme with GetThemeSettingMessage.
    LaunchedEffect(Unit) { snapshotFlow { dark }.drop(1).collect { scope.launch(block = EmitFlagEvent(it, bridge)) } }
    // Only changes to true pass the filter, so opening the sidebar launches EmitEmptyEventFour and
    // closing it sends nothing. A sidebar already open at first composition is dropped.
    LaunchedEffect(Unit) { snapshotFlow { sidebar }.drop(1).filter { it }.collect { scope.launch(block = EmitEmptyEventFour(bridge)) } }
    // The returned PlayerListenerDisposable is this effect's disposal result, paired with the
    // listener added here.
    DisposableEffect(player) {
        val listener = VideoSizeListener(videoWidth, videoHeight)
        player.addListener(listener)
        PlayerListenerDisposable(player, listener)
    }
    // A separate effect keyed on the same player, so its disposal object runs apart from the
    // listener's.
    DisposableEffect(player) { PlayerReleaseDisposable(player) }
    // Keyed on Unit: it runs once per entry into the composition and is cancelled when the screen
    // leaves.
    LaunchedEffect(Unit) { StartPythonCoroutine(context).invoke(this) }
    // Restarts when a new web view is created; the null case returns before anything is started.
    LaunchedEffect(webView.value) {
        val view = webView.value ?: return@LaunchedEffect
        PageLoadPoller(mutableStateOf(view)).invoke(this)
    }
    // Back walks the page's history while the chrome client reports canGoBack; otherwise the
    // screen closes.
    BackHandler {
        val view = webView.value
        if (view != null && page.value.canGoBack) view.goBack() else onClose()
    }
    // Box draws later children above earlier ones, so the Column covers the tiny surface while it
    // stays attached for pixel copies.
    Box(modifier.fillMaxSize()) {
        // The player's surface: screenshots are copied from it.
        AndroidView({ surfaceView }, Modifier.size(videoWidth.value.coerceAtLeast(1).dp, videoHeight.value.coerceAtLeast(1).dp))
        // weight(1f) gives the web view all the height the control bar leaves.
        Column(Modifier.fillMaxSize()) {
            // Without a ComponentActivity context no chrome client is set, so page stays at its
            // starting value and Back always closes.
            ComposedWebView(
                modifier = Modifier.weight(1f).fillMaxWidth(),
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
            // The same scope and bridge as the message jobs, so button events and message replies
            // share one page channel.
            ControlBar(scope, bridge)
        }
    }
}

/**
 * The screen's control bar: each button launches its job, which sends one action to the page. The
 * session menu comes first, on the theme's background, then the subtitle and player actions.
 */
@Composable
private fun ControlBar(scope: CoroutineScope, bridge: Lazy<SrsWebView>) {
    // SpaceEvenly spreads the seven buttons across the width, on the surface colour.
    Row(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface), horizontalArrangement = Arrangement.SpaceEvenly) {
        // Only this button sets its own background, in the theme's background colour.
        ControlButton(R.drawable.ic_yt_session_menu, "OpenSessionMenu", Modifier.background(MaterialTheme.colorScheme.background)) {
            // Each click builds a new job object and launches it. Clicks are not joined to
            // currentJob, so quick repeats run side by side.
            scope.launch(block = EmitEmptyEventOne(bridge))
        }
        ControlButton(R.drawable.ic_yt_prev_subtitle, "PrevSubtitle") { scope.launch(block = EmitEmptyEventThree(bridge)) }
        ControlButton(R.drawable.ic_yt_replay_subtitle, "ReplaySubtitle") { scope.launch(block = EmitEmptyEventTwo(bridge)) }
        ControlButton(R.drawable.ic_yt_play, "Play") { scope.launch(block = ResultEmitter(bridge)) }
        ControlButton(R.drawable.ic_yt_pause, "Pause") { scope.launch(block = EventEmitter(bridge)) }
        ControlButton(R.drawable.ic_yt_next_subtitle, "NextSubtitle") { scope.launch(block = StatusEmitter(bridge)) }
        ControlButton(R.drawable.ic_yt_end_session, "EndSession") { scope.launch(block = SignalEmitter(bridge)) }
    }
}

/** One control: a placeholder icon whose content description names its action. */
@Composable
private fun ControlButton(icon: Int, action: String, modifier: Modifier = Modifier, onClick: () -> Unit) =
    IconButton(onClick, modifier) { Icon(painterResource(icon), action, tint = Color.Unspecified) }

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
    // The same context as the surface's host, used for cache files and downloads.
    val context = surfaceView.context
    // SuspendingJob objects are wrapped as { job(this) }, which calls invokeScoped with the
    // launched coroutine's scope. Four branches return their object as the block itself. Values
    // such as appLanguage and isDarkTheme are fixed when the job is built for that message.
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

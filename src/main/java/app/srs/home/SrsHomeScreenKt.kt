/*
 * Hosts the study page in a WebView served from app assets, with the dictionary, OCR and YouTube
 * panels over it and a side navigation dialog. Messages from the page reach the onMessage lambda
 * in SrsHomeScreen, which routes each message type to a small job class or handler launched on the
 * screen's coroutine scope. The jobs reach the page through the lazy study holder and read or set
 * screen state through the one-line helpers at the end of the file. One remembered MediaPlayer
 * plays every track: playAudio decodes the audio to a cache file, then resets, prepares and starts
 * the player, and the player is released when the screen leaves composition. study must be
 * assigned before any message arrives, because handlers read it only when they run.
 */
package app.srs.home

import android.content.Context
import android.media.MediaPlayer
import app.bridge.AppMessage
import app.bridge.BridgeEvent
import app.bridge.escapeForJs
import app.core.isValidUrl
import app.resources.TrackSource
import app.webview.SrsWebView
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Bitmap
import android.util.Base64
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.webkit.WebViewAssetLoader
import app.R
import app.auth.EncodedFile
import app.dialog.AnimatedTransitionDialog
import app.dialog.ComposedWebView
import app.dialog.DismissCollector
import app.component.LoadingIndicator
import app.user.Language
import app.webview.rememberSrsWebViewJsInterface
import com.rendalia.android.component.webview.AppWebView
import dictionary.DictionaryView
import java.io.File
import org.koin.androidx.compose.koinViewModel

/**
 * Pauses the shared player only when the pause names the track recorded as playing at the moment
 * the job runs. For example, if "a1" is playing, a pause for "a2" does nothing. The cast requires
 * an MmAudioPause message; any other type throws ClassCastException.
 */
private class PausePlaybackJob(
    private val message: AppMessage,
    private val player: MediaPlayer,
    private val track: State<String?>
) {
    suspend fun invokeOn(scope: CoroutineScope) {
        if (getEndpointUrl(track) == (message as AppMessage.MmAudioPause).audioId) player.pause()
    }
}

/**
 * Loads the data for tab from the view model and plays it. A null fetch ends the job without
 * changing the selection or the player.
 */
private class LoadAndPlayJob(
    private val viewModel: SrsHomeViewModel,
    private val tab: String,
    private val player: MediaPlayer,
    private val context: Context,
    private val scope: CoroutineScope,
    private val webView: SrsWebView
) {
    /**
     * Inside this method the scope parameter shadows the property, so the completion callback uses
     * this.scope to reach the screen scope given to the constructor.
     */
    suspend fun invokeOn(scope: CoroutineScope) {
        val source = viewModel.fetchSrsDataSuspend(tab) ?: return
        // The selection is set before playback starts, and playAudio's completion listener clears
        // it back to null.
        viewModel.setSelectedTab(tab)
        playAudio(player, context, source, viewModel, true) { id ->
            // Report back on the captured screen scope, not this job's scope
            this.scope.launch {
                webView.dispatchEvent(BridgeEvent.AudioCompleted(id))
            }
        }
    }
}

/**
 * Stops the player and clears the selection only when the stop message's id equals the track
 * playing at that moment; other ids leave both untouched.
 */
private class StopPlaybackJob(
    private val message: AppMessage,
    private val player: MediaPlayer,
    private val viewModel: SrsHomeViewModel,
    private val track: State<String?>
) {
    suspend fun invokeOn(scope: CoroutineScope) {
        if (getEndpointUrl(track) == (message as AppMessage.MmAudioStop).audioId) {
            // A stopped MediaPlayer cannot start again as it is, but playAudio calls reset()
            // before each new data source, so the next play still works.
            player.stop()
            viewModel.setSelectedTab(null)
        }
    }
}

/**
 * Waits 2000 ms and then sets the flag to false. If the coroutine is cancelled during the delay,
 * the flag keeps its old value.
 */
private class ResetAfterDelayJob(
    private val listener: MutableState<Boolean>
) {
    suspend fun invokeOn(scope: CoroutineScope) {
        delay(2000)
        setEnabledFlagPublic(listener, false)
    }
}

/**
 * Suspends the caller until the source's awaitable is done; the awaited result is dropped.
 */
private class AwaitSourceJob(
    private val source: TrackSource
) {
    suspend fun invokeOn(scope: CoroutineScope) {
        source.awaitable().await()
    }
}

/**
 * Sends BackButtonPressed to the study page. BackHandler uses this when the side navigation is not
 * shown.
 */
private class SendRefreshJob(
    private val settingsStore: Lazy<SrsWebView>
) {
    suspend fun invokeOn(scope: CoroutineScope) {
        getWebViewBridge(settingsStore).dispatchEvent(BridgeEvent.BackButtonPressed())
    }
}

/**
 * Forwards the dictionary card to the study page, clears the card label, and then applies the
 * card's result. For example, result true leads to setEnabled(false), and a null result leaves the
 * enabled state unchanged.
 */
private class SendSelectionJob(
    private val card: AppMessage.DictionarySendCard,
    private val settingsStore: Lazy<SrsWebView>,
    private val listener: MutableState<String?>,
    private val viewModel: SrsHomeViewModel
) {
    suspend fun invokeOn(scope: CoroutineScope) {
        // A null payload throws here, before the label is cleared or the enabled state is touched.
        getWebViewBridge(settingsStore).dispatchEvent(BridgeEvent.DictionarySendCard(card.payload!!))
        setLabelText(listener, null)
        val result = card.result ?: return
        viewModel.setEnabled(!result)
    }
}

/**
 * Tells the study page that the dictionary status changed; the event carries no data.
 */
private class SendStartJob(
    private val settingsStore: Lazy<SrsWebView>
) {
    suspend fun invokeOn(scope: CoroutineScope) {
        getWebViewBridge(settingsStore).dispatchEvent(BridgeEvent.DictionaryStatusChanged())
    }
}

/**
 * Stores the message as the last dictionary card in listener through PageState. The cast requires
 * a DictionarySendCard message.
 */
private class RegisterListenerJob(
    private val message: AppMessage,
    private val listener: MutableState<*>
) {
    suspend fun invokeOn(scope: CoroutineScope) {
        getPageState(listener).register(message as AppMessage.DictionarySendCard)
    }
}

/**
 * Suspends until the source's awaitable is done; the result is dropped.
 */
private class AwaitPendingJob(
    private val source: TrackSource
) {
    suspend fun invokeOn(scope: CoroutineScope) {
        source.awaitable().await()
    }
}

/**
 * Accepts any message type and forwards its payload as a DictionarySendCard event. The payload
 * must be non-null.
 */
private class SendTrackIdJob(
    private val message: AppMessage,
    private val settingsStore: Lazy<SrsWebView>
) {
    suspend fun invokeOn(scope: CoroutineScope) {
        getWebViewBridge(settingsStore).dispatchEvent(BridgeEvent.DictionarySendCard(message.payload!!))
    }
}

/**
 * Sets the flag to true at once, without suspending.
 */
private class SetFlagJob(
    private val listener: MutableState<Boolean>
) {
    suspend fun invokeOn(scope: CoroutineScope) {
        setShowFlag(listener, true)
    }
}

/**
 * Suspends until the source's awaitable is done; the result is dropped.
 */
private class AwaitCompletionJob(
    private val source: TrackSource
) {
    suspend fun invokeOn(scope: CoroutineScope) {
        source.awaitable().await()
    }
}

/**
 * Wraps the message's payload in a MessageToMm event for the study page. The payload must be
 * non-null.
 */
private class SendLoadJob(
    private val message: AppMessage,
    private val settingsStore: Lazy<SrsWebView>
) {
    suspend fun invokeOn(scope: CoroutineScope) {
        getWebViewBridge(settingsStore).dispatchEvent(BridgeEvent.MessageToMm(message.payload!!))
    }
}

// The study page: assets srs/ under the same address as the dictionary page, so its links stay inside.
private const val STUDY_URL = "https://study.app.example/"

/**
 * The SRS home screen: the study page in a WebView, the dictionary panel under it when chosen, and
 * the side navigation (languages with their counts, the menu, the download status). Page messages
 * go to the handlers beside this file; a message with no handler is only parsed.
 */
@Composable
fun SrsHomeScreen(
    viewModel: SrsHomeViewModel = koinViewModel(),
    isDarkTheme: Boolean = false,
    onWebViewReady: (AppWebView) -> Unit = {},
    onTokenExpired: () -> Unit = {},
    onNavigateToBeldeRia: (String) -> Unit = {},
    onLogout: () -> Unit = {},
    onBack: () -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val uiState by viewModel.uiStateFlow.collectAsState()
    val themeMode by viewModel.autoMode.collectAsState()
    val player = remember { MediaPlayer() }
    // The same dispatcher instance is notified by page messages and effects, and is also handed to
    // the YouTube screen.
    val dispatcher = remember { SrsMessageDispatcher() }
    // Read when a handler runs, so each sees the track playing and the silent setting of that moment.
    val playing = remember { object : State<String?> { override val value get() = viewModel.uiStateFlow.value.lastAudioFileIdPlaying } }
    // Neither object is backed by snapshot state, so reading them during composition would not
    // recompose when the flow changes. They only suit reads inside handlers.
    val silenced = remember { object : State<Boolean> { override val value get() = viewModel.uiStateFlow.value.shouldSilenceAudio } }
    // The key is the remembered player, so the release runs once, when the screen leaves
    // composition.
    DisposableEffect(player) { onDispose { player.release() } }
    val cardLabel = remember { mutableStateOf<String?>(null) }
    // Holds the last MessageFromMm payload until DictionaryView consumes it through
    // onMessageFromMemoryToDictionary, which sets it back to null.
    val dictionaryMessage = remember { mutableStateOf<String?>(null) }
    // The OCR panel is shown only while this is non-null and showOCR is true. Closing the panel
    // clears it.
    val ocrImage = remember { mutableStateOf<android.net.Uri?>(null) }
    val ocrResult = remember { mutableStateOf<dictionary.ComponentContainer?>(null) }
    // Set to true by the page-load callback. It keys the shared-text collection, so that
    // collection restarts when the page loads.
    val pageLoaded = remember { mutableStateOf(false) }
    lateinit var study: Lazy<SrsWebView>
    // Most branches launch on the screen scope, so the WebView callback returns at once. Alert and
    // dictionary-message branches update state synchronously, and unlisted message types are
    // ignored.
    val onMessage: (AppMessage, SrsWebView) -> Unit = { message, srs ->
        when (message) {
            is AppMessage.ClipboardRequest -> scope.launch(block = ClipboardPaste(srs, context, viewModel, message))
            is AppMessage.PasteRequest -> scope.launch(block = StatusUpdate(srs, message, clipboardText(context)))
            is AppMessage.MmAudioPlay -> scope.launch(block = LaunchPlayer(message, player, viewModel, context, silenced, playing, scope, srs))
            is AppMessage.MmAudioPause -> scope.launch { PausePlaybackJob(message, player, playing).invokeOn(this) }
            is AppMessage.MmAudioStop -> scope.launch(block = StopIfSame(message, player, viewModel, playing))
            is AppMessage.MessageToMm -> scope.launch(block = PausePlayback(study.value, message, viewModel))
            is AppMessage.MessageFromMm -> { dictionaryMessage.value = message.payload; dispatcher.notifySrsStatus(message) }
            is AppMessage.DictionarySendCard -> {
                // The job is only launched here, and notifySrsUpdate runs synchronously, so the
                // dispatcher hears of the card before it reaches the page.
                scope.launch { SendSelectionJob(message, study, cardLabel, viewModel).invokeOn(this) }
                dispatcher.notifySrsUpdate(message)
            }
            is AppMessage.DictionaryStatusChanged -> scope.launch { SendStartJob(study).invokeOn(this) }
            is AppMessage.ShowCriticalAlert -> { viewModel.setTitleText(message.title); viewModel.setStatusText(message.message); viewModel.setDismissed(true) }
            is AppMessage.HideCriticalAlert -> viewModel.setDismissed(false)
            // EnableControls also sets a flag of its own, which nothing here reads.
            is AppMessage.OpenLanguageSelect -> scope.launch(block = EnableControls(viewModel, mutableStateOf(false)))
            is AppMessage.MmAudioResume -> scope.launch { LoadAndPlayJob(viewModel, message.audioId, player, context, scope, srs).invokeOn(this) }
            else -> Unit
        }
    }
    study = rememberSrsWebViewJsInterface {
        SrsWebView("srsWebView", "rendaliaCoreApiTransmit", viewModel.srsApiHandler) { message -> onMessage(message, this) }
    }

    // The key is Unit, so both observations start once for as long as the screen stays composed.
    LaunchedEffect(Unit) {
        viewModel.observeJustLoggedIn()
        viewModel.observeSideNavOption()
    }
    // Each of these effects re-runs only when its key changes. For example, null changing to "ko"
    // calls onNavigateToBeldeRia("ko") once, and the same value again does not fire it a second
    // time.
    LaunchedEffect(uiState.goToLanguageInstallationScreen) { uiState.goToLanguageInstallationScreen?.let(onNavigateToBeldeRia) }
    // When the key changes back to false, the effect runs but the condition skips the callback.
    LaunchedEffect(uiState.goToSomethingWentWrongScreen) { if (uiState.goToSomethingWentWrongScreen) onTokenExpired() }
    LaunchedEffect(uiState.signedOut) { if (uiState.signedOut) onLogout() }
    LaunchedEffect(uiState.updateSrsLanguage) { uiState.updateSrsLanguage?.let { dispatcher.notifyLanguageChanged(it.code) } }
    LaunchedEffect(isDarkTheme) { study.value.webView?.let { study.value.dispatchEvent(BridgeEvent.SetTheme(isDarkTheme)) } }
    // A shared text (SEND intent) goes to the clipboard and the study page once the page has loaded. Before that
    // TrackLoader keeps it as pending; the collection starts again on the load and gets the text again. Nothing
    // here reads TrackLoader's copied flag and pending text.
    LaunchedEffect(pageLoaded.value) {
        // collect suspends for the whole life of the effect. A change of pageLoaded cancels it and
        // builds a new TrackLoader with fresh state holders.
        viewModel.externalIntentHandler.text.collect(TrackLoader(viewModel, pageLoaded, { text ->
            scope.launch { study.value.dispatchEvent(BridgeEvent.ClipboardSetText(text, true, text.isValidUrl())) }
        }, mutableStateOf(false), study, mutableStateOf<String?>(null)))
    }
    // Back closes the side navigation when it is open. Otherwise the study page receives
    // BackButtonPressed.
    BackHandler {
        if (uiState.isSideNavShown) viewModel.setConnected(false)
        else scope.launch { SendRefreshJob(study).invokeOn(this) }
    }

    Box(Modifier.fillMaxSize()) {
        // Built on each recomposition. Requests to study.app.example under "/" go to an
        // AssetPathHandler given the srs/ prefix, which includes STUDY_URL's root.
        val assetLoader = WebViewAssetLoader.Builder()
            .setDomain("study.app.example")
            .addPathHandler("/", AssetPathHandler("srs/", context))
            .build()
        // onCreated stores the WebView in study, which the theme effect and
        // copyTextToClipboardSuspend need before they can reach the page.
        ComposedWebView(
            modifier = Modifier.fillMaxSize(),
            url = STUDY_URL,
            webViewJsInterface = study.value,
            webViewClient = AssetWebViewClient(assetLoader, { _ ->
                pageLoaded.value = true
                // Sent after every page load, because the theme effect may have run before the
                // page could receive events.
                scope.launch { study.value.dispatchEvent(BridgeEvent.SetTheme(isDarkTheme)) }
            }),
            onCreated = { webView ->
                study.value.webView = webView
                onWebViewReady(webView)
            },
            onAction = { study.value.destroy() },
        )

        // The local copy lets the null check smart-cast the value for the OcrPanel call.
        val ocrUri = ocrImage.value
        if (uiState.showOCR && ocrUri != null) {
            // The language falls back from the selected language to the target language, and then
            // to "ja".
            app.ocr.OcrPanel(Modifier.fillMaxSize(), ocrUri, (uiState.selectedLanguage ?: uiState.targetLanguage)?.code ?: "ja",
                onReselect = { viewModel.setConnected(true) },
                onClose = { ocrImage.value = null; viewModel.selectOcrOption(uiState.previousNavSelectedOption) },
                onResult = { ocrResult.value = it })
        }
        // The dictionary is also shown while OCR is open, so OCR results passed through ocrResult
        // have a place to appear.
        if (uiState.sideNavSelectedOption == MenuAction.DICTIONARY || uiState.showOCR) {
            DictionaryView(
                modifier = Modifier.align(Alignment.BottomCenter),
                message = uiState.user?.uid?.let { "'${escapeForJs(it)}'" },
                dictionaryMessage = dictionaryMessage.value,
                onMessageFromMemoryToDictionary = { dictionaryMessage.value = null },
                ocr = ocrResult.value,
                onDictionaryMessage = { message -> onMessage(message, study.value) },
                isDarkTheme = isDarkTheme,
                sendOcrSettings = false,
                onResetOcr = {},
                bottomPadding = 360f,
            )
        }

        if (uiState.showYT) {
            app.youtube.Screen(koinViewModel(), dispatcher, java.util.Locale.getDefault().language, isDarkTheme,
                onMessage = { message -> onMessage(message, study.value) },
                isSidebarOpen = uiState.isSideNavShown,
                onClose = { viewModel.selectOcrOption(uiState.previousNavSelectedOption) })
        }

        val language = uiState.selectedLanguage ?: uiState.targetLanguage
        // Opens the side navigation, since setConnected(false) is the call that closes it on Back
        // and on dialog dismissal, and reloads the language counts.
        IconButton(
            onClick = { viewModel.setConnected(true); viewModel.loadCounts() },
            modifier = Modifier.align(Alignment.TopStart).statusBarsPadding().padding(8.dp),
        ) {
            Icon(
                painter = if (language != null) mapToPainterResource(language) else painterResource(R.drawable.ic_memory),
                contentDescription = null,
                tint = Color.Unspecified,
            )
        }

        // The loading indicator stays until the view model reports that the initial loading is
        // done.
        if (!uiState.isMMDoneInitialLoading) LoadingIndicator(Modifier.align(Alignment.Center))
        (uiState.errorMessage ?: uiState.error)?.let { error ->
            Text(error, Modifier.align(Alignment.BottomCenter).padding(16.dp), color = MaterialTheme.colorScheme.error)
        }

        if (uiState.isSideNavShown) {
            AnimatedTransitionDialog({ viewModel.setConnected(false) }, Alignment.TopCenter) {
                // The dialog scope is captured so that onMenuAction can dismiss it after a choice.
                val dialog = this
                Card(
                    modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(16.dp),
                    shape = RoundedCornerShape(40.dp),
                ) {
                    // The call returns content that is then invoked with the Card's scope.
                    SideNavCardContent(
                        isAlertShown = uiState.shouldShowCriticalAlert,
                        alertTitle = uiState.criticalAlertTitle,
                        alertMessage = uiState.criticalAlertText,
                        context = context,
                        languages = uiState.counts,
                        language = language ?: Language("ja", "Japanese"),
                        selectedLanguageIndex = uiState.count,
                        onLanguageSelected = { viewModel.selectLanguage(it as Language) },
                        onLanguageClick = { viewModel.setExpanded(!uiState.isSideNavLangExpanded) },
                        isLoading = uiState.isSideNavLangExpanded,
                        menuAction = uiState.sideNavSelectedOption,
                        onMenuAction = { action -> onMenuAction(action as MenuAction, viewModel, study.value, scope, dialog) },
                        dialogState = dialog,
                        themeMode = themeMode,
                        downloadStatus = uiState.downloadStatus,
                        onOcrSelected = { ocrImage.value = it },
                        onOcrCaptured = { ocrImage.value = it },
                    ).invoke(this)
                }
            }
        }
    }
}

/** A side-navigation entry: the selection is kept, and the study page is told which part to open. */
private fun onMenuAction(action: MenuAction, viewModel: SrsHomeViewModel, srs: SrsWebView, scope: CoroutineScope, dialog: DismissCollector) {
    // LOGOUT and THEME return early, so they send no page event and leave the dialog open. Every
    // other action is stored as the selected option.
    when (action) {
        MenuAction.LOGOUT -> return viewModel.signOut()
        MenuAction.THEME -> return viewModel.cycleTheme()
        else -> viewModel.selectOcrOption(action)
    }
    // Actions without an entry here send nothing to the page but still close the dialog.
    val event = when (action) {
        MenuAction.MEMORY -> BridgeEvent.OpenStudy()
        MenuAction.ADD_COURSE -> BridgeEvent.OpenCourseDownload()
        MenuAction.DICTIONARY -> BridgeEvent.OpenDictionary()
        MenuAction.DICTIONARY_SETTINGS -> BridgeEvent.OpenDictionarySettings()
        MenuAction.CLIPBOARD -> BridgeEvent.OpenClipboard()
        MenuAction.YOUTUBE -> BridgeEvent.OpenYoutube()
        MenuAction.FEEDBACK -> BridgeEvent.OpenUsersnap()
        MenuAction.OCR_CAPTURE -> BridgeEvent.OpenOcrCapture()
        MenuAction.OCR_SELECT -> BridgeEvent.OpenOcrSelect()
        else -> null
    }
    // The event is launched, so the dialog is dismissed before the page receives it.
    if (event != null) scope.launch { srs.dispatchEvent(event) }
    dialog.dismiss()
}

/**
 * Reads only the first clip item. A missing clip, an empty clip or an item without text gives "".
 */
private fun clipboardText(context: Context): String =
    (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip
        ?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.text?.toString() ?: ""

/** Plays an audio file of the study page; [onComplete] gets its id when it has played to the end. */
internal fun playAudio(
    player: MediaPlayer,
    context: Context,
    source: Any,
    viewModel: SrsHomeViewModel,
    autoplay: Boolean,
    onComplete: (String) -> Unit,
) {
    // The cast requires an EncodedFile; any other source throws ClassCastException.
    val file = source as EncodedFile
    // The file name is fixed, so each play overwrites the same cache file, and only the latest
    // track stays on disk.
    val audio = File(context.cacheDir, "srs-audio")
    audio.writeBytes(Base64.decode(file.fileBase64, Base64.DEFAULT))
    // reset() returns the player to its idle state, which setDataSource needs after an earlier
    // play or stop.
    player.reset()
    player.setDataSource(audio.path)
    // The listener fires when playback reaches the end of the track. It clears the selection and
    // then reports the file id.
    player.setOnCompletionListener {
        viewModel.setSelectedTab(null)
        onComplete(file.fileId)
    }
    // prepare() is synchronous and returns once the file is ready, so start() can follow right
    // away.
    player.prepare()
    player.start()
}

/** Puts [data] on the clipboard (through the page's WebView in [settings]) and reports it. */
internal suspend fun copyTextToClipboardSuspend(
    onLoaded: (String) -> Unit,
    viewModel: SrsHomeViewModel,
    uiState: MutableState<Boolean>,
    settings: Lazy<*>,
    data: String,
) {
    // If the WebView has not been created yet, this returns without touching the clipboard, the
    // flag or onLoaded.
    val view = (settings.value as SrsWebView).webView ?: return
    (view.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
        .setPrimaryClip(ClipData.newPlainText("text", data))
    // The flag is set before onLoaded receives the text.
    uiState.value = true
    onLoaded(data)
}

/**
 * Maps a language code to its flag drawable. Any code not listed, "ja" included, gets the Japanese
 * flag.
 */
@Composable
internal fun mapToPainterResource(language: Language): Painter = painterResource(
    when (language.code) {
        "de" -> R.drawable.ic_flag_de
        "en" -> R.drawable.ic_flag_en
        "es" -> R.drawable.ic_flag_es
        "fr" -> R.drawable.ic_flag_fr
        "ko" -> R.drawable.ic_flag_ko
        "pt" -> R.drawable.ic_flag_pt
        "yue" -> R.drawable.ic_flag_yue
        "zh" -> R.drawable.ic_flag_zh
        "vi" -> R.drawable.ic_flag_vi
        else -> R.drawable.ic_flag_ja
    }
)

/**
 * Dismissing a DismissCollector delegates to observeDismiss.
 */
internal fun DismissCollector.dismiss() = observeDismiss()

// The screen's state holders as the jobs and handlers beside it read and set them.
internal fun getWebViewBridge(bridge: Lazy<SrsWebView>): SrsWebView = bridge.value
internal fun getEndpointUrl(track: State<String?>): String? = track.value
internal fun isUnlockedFlag(flag: State<Boolean>): Boolean = flag.value
internal fun setEnabledFlagPublic(flag: MutableState<Boolean>, value: Boolean) { flag.value = value }
internal fun setVisibleFlagPublic(flag: MutableState<Boolean>, value: Boolean) { flag.value = value }
internal fun setShowFlag(flag: MutableState<Boolean>, value: Boolean) { flag.value = value }
internal fun setSavedFlag(flag: MutableState<Boolean>, value: Boolean) { flag.value = value }
internal fun setLabelText(label: MutableState<String?>, value: String?) { label.value = value }
internal fun setPendingText(text: MutableState<String?>, value: String?) { text.value = value }
internal fun setSelectedEntry(entry: MutableState<String?>, value: String?) { entry.value = value }
internal fun setScreenshot(screenshot: MutableState<Bitmap?>, value: Bitmap?) { screenshot.value = value }
internal fun getUserSettings(settings: State<*>): State<*> = settings
/**
 * True only when the value is the Boolean true; null or any other value gives false.
 */
internal fun State<*>.isEnabled(): Boolean = value == true

/** The card the dictionary sent last, kept for the study page. */
internal class PageState(private val card: MutableState<AppMessage.DictionarySendCard?>) {
    /**
     * Each registration replaces the earlier card, so only the latest one is kept.
     */
    fun register(message: AppMessage.DictionarySendCard) { card.value = message }
}

/**
 * Because of type erasure the cast checks nothing at runtime. Any MutableState is accepted, and a
 * value of another type fails only when it is read as a DictionarySendCard.
 */
@Suppress("UNCHECKED_CAST")
internal fun getPageState(card: MutableState<*>) = PageState(card as MutableState<AppMessage.DictionarySendCard?>)

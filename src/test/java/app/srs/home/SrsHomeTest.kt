package app.srs.home

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import app.sync.ComponentScope
import app.sync.DeckInfo
import app.user.User
import androidx.lifecycle.ViewModelStore
import app.auth.AuthRepository
import app.webview.SrsWebView
import com.rendalia.android.AppScreen
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.auth.auth
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.update
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/** SRS home signed in to the stand-in: the page bridge as the study page uses it, and the side navigation. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class SrsHomeTest {
    @After fun stop() { stopKoin(); runBlocking { Firebase.auth.signOut() } }

    private lateinit var screen: AppScreen
    private lateinit var webView: WebView

    private fun start() {
        screen = AppScreen.signedIn()
        webView = screen.webView("rendaliaCoreApiTransmit")!!
    }

    /** Posts [message] as the page does: window.rendaliaCoreApiTransmit.post(message). */
    private fun post(message: String) = (shadowOf(webView).getJavascriptInterface("rendaliaCoreApiTransmit") as SrsWebView).post(message)

    private fun page(action: String, payload: String) = """{"method":"RENDALIA_WEB_SRS","params":{"action":"$action","payload":$payload}}"""

    /** The scripts the app ran in the page (the core's sync events come often: each main-looper task is watched). */
    private val scripts = mutableListOf<String>()

    private fun evaluated(text: String, seconds: Long = 20, view: WebView = webView): Boolean {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            if (looper.isIdle) { Thread.sleep(5); ShadowSystemClock.advanceBy(Duration.ofMillis(5)) } else looper.runOneTask()
            shadowOf(view).lastEvaluatedJavascript?.let { if (scripts.lastOrNull() != it) scripts += it }
            if (scripts.any { it.contains(text) }) return true
        }
        return false
    }

    private val core get() = GlobalContext.get().get<ComponentScope>()

    @Test
    fun aJsonRpcRequestOfThePageIsAnsweredInThePage() {
        start()
        post("""{"id":7,"method":"ping","params":{}}""")
        assertTrue(evaluated("pong"))
        assertEquals("""javascript:window.rendaliaCoreApiReceive('{\"id\":7,\"result\":\"pong\",\"error\":null}');""",
            scripts.first { it.contains("pong") })

        // With the dictionary panel open (its own page and bridge), the study page still gets its replies.
        openSideNav()
        assertTrue(screen.settle { screen.shows("Dictionary") })
        screen.click("Dictionary")
        assertTrue(screen.settle { views(screen.activity.window.decorView).count { it is WebView } == 2 })
        post("""{"id":9,"method":"ping","params":{}}""")
        assertTrue(evaluated(""""id\":9"""))

        // The dictionary page reports ready: it gets the signed-in user's uid as its token, a JavaScript string.
        val uid = Firebase.auth.currentUser!!.uid
        assertEquals("'$uid'", dictionaryReady())

        // The subscription ends on the service's side while the device still holds the token of before: the start
        // lets the user in on it, and SRS home's start refreshes the token (messageFlow) before ResultCollector reads
        // the user. Its expiry check (isExpired) is true then; all it does is refreshSrs(false), the forced pull of
        // the user's database that SRS home's start runs anyway: the user stays on SRS home, signed in, stored as before.
        Firebase.auth.setCustomUserClaims(Firebase.auth.currentUser!!.email!!, mapOf("subscriptionStatus" to "EXPIRED",
            "subscriptionEndUnixTimestamp" to System.currentTimeMillis() / 1000 - 86400))
        screen = AppScreen.launch()
        assertTrue("SRS home", screen.settle { screen.webView("rendaliaCoreApiTransmit") != null })
        webView = screen.webView("rendaliaCoreApiTransmit")!!
        val home = homeViewModel()
        assertTrue(screen.settle { home.uiStateFlow.value.user != null })
        assertEquals(User.PlanTier.EXPIRED, home.uiStateFlow.value.user!!.plan)
        assertTrue(home.isExpired(home.uiStateFlow.value.user!!))
        openSideNav()
        assertTrue(screen.settle { screen.shows("Dictionary") })
        screen.click("Dictionary")
        assertEquals("'$uid'", dictionaryReady())
        assertEquals(uid, Firebase.auth.currentUser?.uid)
    }

    /** SRS home's view model, from the store that the navigation keeps for its back stack entry. */
    private fun homeViewModel(): SrsHomeViewModel {
        val models = { store: ViewModelStore -> store.keys().map { store[it] } }
        val navigation = models(screen.activity.viewModelStore).single { it!!.javaClass.simpleName == "NavControllerViewModel" }!!
        val stores = navigation.javaClass.getDeclaredField("viewModelStores").apply { isAccessible = true }.get(navigation) as Map<*, *>
        return stores.values.flatMap { models(it as ViewModelStore) }.filterIsInstance<SrsHomeViewModel>().single()
    }

    /** Posts DICTIONARY_READY from the dictionary page; returns the token (the event's detail) it then gets. */
    private fun dictionaryReady(): String {
        assertTrue(screen.settle { screen.webViews("rendaliaCoreApiTransmit").size == 2 })
        val dictionary = screen.webViews("rendaliaCoreApiTransmit")[1]
        dictionary.evaluateJavascript("mark", null) // the panel sent the token once on opening: only what follows counts
        scripts.clear()
        (shadowOf(dictionary).getJavascriptInterface("rendaliaCoreApiTransmit") as SrsWebView).post(page("DICTIONARY_READY", "{}"))
        assertTrue(scripts.joinToString("\n"), evaluated("DICTIONARY_SET_TOKEN", view = dictionary))
        val script = scripts.last()
        println("--- the dictionary page got: $script")
        assertTrue(script, script.startsWith("javascript:window.dispatchEvent(new CustomEvent('DICTIONARY_SET_TOKEN', { detail: "))
        return script.substringAfter("detail: ").removeSuffix(" }))")
    }

    @Test
    fun aClipboardRequestSendsTheClipboardTextOrShowsTheToastWhenEmpty() {
        start()
        val clipboard = screen.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("text", "猫が好きです"))
        post(page("CLIPBOARD_REQUEST", """{"isAllowed":true,"isReadOnly":false}"""))
        assertTrue(evaluated("RENDALIA_APP_SRS::CLIPBOARD_SET_TEXT"))
        assertTrue(scripts.last(), scripts.last().contains("猫が好きです"))

        // A paste request gets the clipboard text as a JavaScript string, its quotes and line breaks escaped.
        clipboard.setPrimaryClip(ClipData.newPlainText("text", "He said \"hi\"\nC:\\dir"))
        post(page("PASTE_REQUEST", """{"text":"r1"}"""))
        assertTrue(evaluated("PASTE_RESPONSE"))
        assertEquals("javascript:window.dispatchEvent(new CustomEvent('PASTE_RESPONSE', " +
            "{ detail: { id: \"r1\", content: \"He said \\\"hi\\\"\\nC:\\\\dir\" } }))", scripts.last())

        clipboard.clearPrimaryClip()
        post(page("CLIPBOARD_REQUEST", """{"isAllowed":true,"isReadOnly":false}"""))
        assertTrue(screen.settle { ShadowToast.getTextOfLatestToast() == "The clipboard is empty" })
    }

    /** The media player SRS home created, once it has one. */
    private var player: ShadowMediaPlayer? = null

    /**
     * Starts SRS home, watching for its media player, with a small audio file among the user's SRS media
     * (uploaded through the core to the stand-in's file worker); returns the file's id.
     */
    private fun startWithAudio(): String {
        ShadowMediaPlayer.setCreateListener { _: MediaPlayer, shadow: ShadowMediaPlayer -> player = shadow }
        start()
        val wav = javaClass.getResourceAsStream("/srs/beep.wav")!!.readBytes()
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(File(screen.activity.cacheDir, "srs-audio").path),
            ShadowMediaPlayer.MediaInfo(1000, 0))
        return runBlocking(Dispatchers.IO) { core.fileSyncer.deleteMediaFile(Base64.encodeToString(wav, Base64.NO_WRAP), "beep.wav") }
            .getOrThrow().mediaFilePath
    }

    @Test
    fun audioPlayedThenStoppedForTheSameIdStopsAndResumesAgain() {
        val fileId = startWithAudio()

        post(page("MM_AUDIO_PLAY", """{"fileId":"$fileId","isAutoplay":false}"""))
        assertTrue(screen.settle { player?.state == ShadowMediaPlayer.State.STARTED })
        post(page("MM_AUDIO_STOP", """{"fileId":"$fileId","isAutoplay":false}"""))
        assertTrue(screen.settle { player?.state == ShadowMediaPlayer.State.STOPPED })
        post(page("MM_AUDIO_RESUME", """{"fileId":"$fileId","isAutoplay":false}"""))
        assertTrue(screen.settle { player?.state == ShadowMediaPlayer.State.STARTED })
    }

    /** Silent mode on and the ringer silent (MainActivity's receiver): autoplay is skipped, a tapped play still plays. */
    @Test
    fun silentModeSkipsAutoplayOnly() {
        val fileId = startWithAudio()
        runBlocking { GlobalContext.get().get<AuthRepository>().setSilentMode(true) }
        screen.activity.sendBroadcast(Intent(AudioManager.RINGER_MODE_CHANGED_ACTION)
            .putExtra(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_SILENT))
        val home = homeViewModel()
        assertTrue(screen.settle { home.uiStateFlow.value.shouldSilenceAudio })

        post(page("MM_AUDIO_PLAY", """{"fileId":"$fileId","isAutoplay":true}"""))
        screen.settle(2)
        assertTrue(player?.state != ShadowMediaPlayer.State.STARTED)
        post(page("MM_AUDIO_PLAY", """{"fileId":"$fileId","isAutoplay":false}"""))
        assertTrue(screen.settle { player?.state == ShadowMediaPlayer.State.STARTED })
    }

    @Test
    fun aSharedTextAtTheStartReachesTheClipboardAndTheStudyPage() {
        // AppScreen.signedIn() starts without a SEND intent: the user signs in, then starts the app again by sharing a text.
        AppScreen.signedIn()
        screen = AppScreen.launch("本を読みます")
        assertTrue("SRS home", screen.settle { screen.webView("rendaliaCoreApiTransmit") != null })
        webView = screen.webView("rendaliaCoreApiTransmit")!!
        val clipboard = screen.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertFalse(clipboard.hasPrimaryClip())
        // The study page has loaded (Robolectric loads no page: the WebView's client is told as the WebView would).
        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
        assertTrue(evaluated("CLIPBOARD_SET_TEXT"))
        assertEquals("javascript:window.dispatchEvent(new CustomEvent('RENDALIA_APP_SRS::CLIPBOARD_SET_TEXT', " +
            "{ detail: { text: '本を読みます', willClear: true, willSetReadMode: false } }))", scripts.last())
        assertEquals("本を読みます", clipboard.primaryClip?.getItemAt(0)?.text?.toString())
    }

    @Test
    fun aSharedPageAddressGivesThePageTextWithItsEntitiesDecoded() {
        AppScreen.signedIn()
        val page = File(System.getProperty("java.io.tmpdir"), "shared-page.html")
        page.writeText("<title>Cats &amp; dogs</title><h1>\n<a href=\"#\">Pets</a>\n</h1><pre>code</pre><p>Tom &amp; Jerry; fish & chips; salt</p>")
        screen = AppScreen.launch(page.toURI().toString())
        assertTrue("SRS home", screen.settle { screen.webView("rendaliaCoreApiTransmit") != null })
        webView = screen.webView("rendaliaCoreApiTransmit")!!
        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
        assertTrue(evaluated("CLIPBOARD_SET_TEXT"))
        val clipboard = screen.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("Cats & dogs\nPets\nTom & Jerry; fish & chips; salt", clipboard.primaryClip?.getItemAt(0)?.text?.toString())
    }

    @Test
    fun aCriticalAlertOfThePageShowsInTheSideNavigationUntilHidden() {
        start()
        post(page("SHOW_CRITICAL_ALERT", """{"title":"Sync paused","body":"Back at <b>22:00</b>."}"""))
        openSideNav()
        assertTrue(screen.settle { screen.shows("Sync paused") })
        screen.click("Show more")
        assertTrue(screen.settle { screen.shows("Back at 22:00.") })
        post(page("HIDE_CRITICAL_ALERT", "{}"))
        assertTrue(screen.settle { !screen.shows("Sync paused") && !screen.shows("Back at") })
        assertTrue(screen.shows("Memory"))
    }

    @Test
    fun openLanguageSelectOpensTheSideNavigationWithTheLanguagesListed() {
        start()
        assertFalse(screen.shows("Memory"))
        post(page("OPEN_LANGUAGE_SELECT", "{}"))
        val listed = listOf("Japanese", "Korean", "Mandarin", "Vietnamese")
        assertTrue(screen.settle { screen.shows("Memory") && listed.all { screen.shows(it) } })

        val home = homeViewModel()
        // A language chosen while the installation status is unknown (not loaded yet, or its lookup failed) opens the installer.
        home.uiState.update { it.copy(languagesInstallationStatus = null) }
        screen.click("Korean")
        // Watched without running the main looper: the installer page it then opens animates without end here.
        val end = System.currentTimeMillis() + 20_000
        while (home.uiStateFlow.value.goToLanguageInstallationScreen == null && System.currentTimeMillis() < end) Thread.sleep(20)
        assertEquals("ko", home.uiStateFlow.value.goToLanguageInstallationScreen)
    }

    @Test
    fun theSideNavigationShowsTheCountsOfTheCore() {
        start()
        runBlocking(Dispatchers.IO) { core.reviewScheduler2.prepareInfo(DeckInfo(name = "Test", icon = "", lang = "ja")) }
        openSideNav()
        val shown = screen.settle { screen.shows("1 words") }
        assertTrue(screen.lines().joinToString("\n"), shown)
    }

    /** Clicks the side navigation's button: the one clickable without a text on the study page. */
    private fun openSideNav() = screen.click("")

    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    @Test
    fun aMalformedMessageIsLoggedAndDropped() {
        start()
        val err = ByteArrayOutputStream()
        val stderr = System.err
        System.setErr(PrintStream(err, true))
        // No reply of the core (a reply carries its request's id, null for one without) reaches the page.
        val answered = try {
            post("{not json")
            evaluated(""""id\":""", 3)
        } finally {
            System.setErr(stderr)
        }
        assertTrue(err.toString(), err.toString().contains("JsonDecodingException"))
        assertFalse(scripts.joinToString("\n"), answered)
        post("""{"id":8,"method":"ping","params":{}}""")
        assertTrue(evaluated(""""id\":8"""))
    }
}

/*
 * Robolectric tests that sign in, open the YouTube screen from SRS home's side navigation, and
 * check the scripts the app runs in the YouTube page's WebView when the page posts messages or the
 * user presses buttons. openYoutube must run first, because it sets screen, study and youtube,
 * which every other helper reads. post hands a JSON message with method YOUTUBE to the page bridge
 * of the youtube view. answer polls the ScriptsWebView shadow's recorded scripts until one names
 * the awaited event, then takes it off the list. ScriptsWebView is installed as the WebView shadow
 * through @Config, so every evaluateJavascript call in these tests is recorded.
 */
package app.youtube

import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import app.webview.SrsWebView
import com.rendalia.android.AppScreen
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.auth.auth
import java.io.File
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** The YouTube screen opened from SRS home's side navigation, and the page's messages it answers. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp", shadows = [ScriptsWebView::class])
class YoutubeTest {
    /**
     * Stopping Koin and signing out after each test lets the next test's launch start its own Koin
     * and a signed-out account.
     */
    @After fun stop() { stopKoin(); runBlocking { Firebase.auth.signOut() } }

    private lateinit var screen: AppScreen
    /**
     * SRS home's study page, captured before the YouTube screen opens; it carries the same bridge
     * name as the YouTube page.
     */
    private lateinit var study: WebView
    private lateinit var youtube: WebView

    /**
     * Both the study page and the YouTube page carry this bridge, so openYoutube and the tests
     * tell them apart by identity, not by name.
     */
    private fun bridgeViews() = screen.webViews("rendaliaCoreApiTransmit")

    private val WebView.scripts get() = Shadow.extract<ScriptsWebView>(this).scripts

    /**
     * The code must appear inside single quotes, so "PREPARE_AUDIO" matches 'PREPARE_AUDIO' but
     * not 'PREPARE_AUDIO_PROGRESS'; the newest match wins.
     */
    private fun sent(view: WebView, code: String) = view.scripts.lastOrNull { "'$code'" in it }

    /** Waits for the event [code] in [view] and gives its script. */
    private fun answer(view: WebView, code: String): String {
        // Polls for up to settle's 20 s default, and a failure message lists every script recorded
        // so far.
        assertTrue("$code in ${view.scripts}", screen.settle { sent(view, code) != null })
        // Removing the script means a later wait for the same code needs a fresh reply, and a
        // later sent() check sees only replies not yet taken.
        return sent(view, code)!!.also { view.scripts.remove(it); println("--- $code: $it") }
    }

    /** Posts a message of the YouTube page: window.rendaliaCoreApiTransmit.post(...). */
    private fun post(action: String, payload: String? = null) =
        (shadowOf(youtube).getJavascriptInterface("rendaliaCoreApiTransmit") as SrsWebView)
            .also { println("--- post $action $payload") }.post("""{"method":"YOUTUBE","params":{"action":"$action"${payload?.let { ",\"payload\":$it" } ?: ""}}}""")

    /** Signs in, opens the side navigation and chooses YouTube. */
    private fun openYoutube() {
        // signedIn returns only once the study page's WebView is shown.
        screen = AppScreen.signedIn()
        System.setProperty("RENDALIA_YOUTUBE_URL", System.getProperty("RENDALIA_CLOUD_FUNCTION_BASE_URL") + "/watch")
        study = screen.webView("rendaliaCoreApiTransmit")!!
        // An empty label matches every clickable node, so this clicks the first one in the tree;
        // the tests rely on that being SRS home's menu button.
        screen.click("")
        assertTrue("side navigation", screen.settle { screen.shows("YouTube") })
        screen.click("YouTube")
        // The YouTube screen counts as open once a second WebView with the bridge shows up.
        assertTrue("YouTube screen", screen.settle { bridgeViews().any { it !== study } })
        youtube = bridgeViews().first { it !== study }
    }

    /** A small media file the test gives, by its file URL. */
    private fun mediaFile(): String {
        // The 3000 bytes are the size that preparedAudioOfALocalFileIsReportedDone later expects
        // in the cached copy.
        val file = File(screen.activity.filesDir, "clip.mp4").apply { writeBytes(ByteArray(3000) { it.toByte() }) }
        // A file: URI lets PREPARE_AUDIO and GENERATE_SUBTITLES read the clip without any network.
        return file.toURI().toString()
    }

    @Test
    fun theSideNavigationsYoutubeEntryOpensTheScreen() {
        openYoutube()
        assertEquals(youtubeUrl(), shadowOf(youtube).lastLoadedUrl)
        assertTrue(answer(study, "RENDALIA_APP_SRS::OPEN_YOUTUBE").isNotEmpty())
    }

    @Test
    fun languageAndThemeRequestsAreAnswered() {
        openYoutube()
        post("GET_APP_LANG")
        assertEquals("javascript:window.dispatchEvent(new CustomEvent('GET_APP_LANG', { detail: { lang: 'en' } }))",
            answer(youtube, "GET_APP_LANG"))
        post("GET_THEME_SETTING")
        assertEquals("javascript:window.dispatchEvent(new CustomEvent('GET_THEME_SETTING', { detail: { theme: 'light' } }))",
            answer(youtube, "GET_THEME_SETTING"))
    }

    @Test
    fun preparedAudioOfALocalFileIsReportedDone() {
        openYoutube()
        val url = mediaFile()
        post("PREPARE_AUDIO", """{"url":"$url"}""")
        assertTrue(answer(youtube, "PREPARE_AUDIO").contains("{ ok: \"true\" }"))
        // The cached audio must be a full copy, 3000 bytes, under the name audioFileName derives
        // from the URL.
        assertEquals(3000L, File(screen.activity.cacheDir, audioFileName(url)).length())
        post("PREPARE_AUDIO_PROGRESS", """{"url":"$url","isWaiting":false}""")
        assertTrue(answer(youtube, "PREPARE_AUDIO_PROGRESS").contains("{ status: \"done\", progress: 100 }"))
    }

    @Test
    fun aFailedDownloadStaysInItsProgressAndTheScreenGoesOnAnswering() {
        openYoutube()
        val url = "file:///no/such/file.m4a"
        post("PREPARE_AUDIO", """{"url":"$url"}""")
        val progress = File(screen.activity.cacheDir, progressFileName(url))
        // The progress file is kept in the cache dir under the name progressFileName derives from
        // the URL, and a failed download leaves text starting with "error" in it.
        assertTrue(screen.settle { progress.exists() && progress.readText().startsWith("error") })
        // Runs the looper for another second with no stop condition, so any late reply to the
        // failed PREPARE_AUDIO has time to arrive before the checks below.
        screen.settle(1)
        post("GET_APP_LANG")
        assertEquals("javascript:window.dispatchEvent(new CustomEvent('GET_APP_LANG', { detail: { lang: 'en' } }))",
            answer(youtube, "GET_APP_LANG"))
        post("PREPARE_AUDIO_PROGRESS", """{"url":"$url","isWaiting":false}""")
        assertTrue(answer(youtube, "PREPARE_AUDIO_PROGRESS").contains("{ status: \"error\", progress: 0 }"))
        // A failure sends no PREPARE_AUDIO reply (JobRestarter sends one only when the audio is ready).
        assertNull(sent(youtube, "PREPARE_AUDIO"))
    }

    @Test
    fun eachControlButtonSendsItsActionToThePage() {
        openYoutube()
        // Each pair is an icon's content description and the action name the page should then
        // receive.
        for ((button, name) in listOf("Play" to "play", "Pause" to "pause", "PrevSubtitle" to "prev-sub",
                "ReplaySubtitle" to "replay-sub", "NextSubtitle" to "next-sub", "OpenSessionMenu" to "open-session-menu",
                "EndSession" to "end-session")) {
            println("--- click $button")
            // Each loop's answer removes the last NATIVE_ACTION script, so the next button's check
            // cannot pass on an earlier reply.
            screen.clickIcon(button)
            assertEquals("javascript:window.dispatchEvent(new CustomEvent('NATIVE_ACTION', { detail: { name: '$name' } }))",
                answer(youtube, "NATIVE_ACTION"))
        }
    }

    @Test
    fun theSideNavigationOpeningAndItsThemeSwitchReachTheYoutubePage() {
        openYoutube()
        // The side navigation that chose YouTube closes 420 ms later; until then its scrim (a click without a role) covers the screen.
        assertTrue(screen.settle { screen.nodes().none { SemanticsActions.OnClick in it.config && SemanticsProperties.Role !in it.config } })
        screen.clickIcon(null)
        assertTrue("side navigation", screen.settle { screen.shows("Theme Automatic") })
        assertEquals("javascript:window.dispatchEvent(new Event('APP_SIDEBAR_OPENED'))", answer(youtube, "APP_SIDEBAR_OPENED"))
        // Automatic to light: Robolectric's system theme is light already, so the page hears nothing.
        screen.click("Theme")
        assertTrue(screen.settle { screen.shows("Theme Light") })
        screen.click("Theme")
        // The second click moves Light to Dark, the first change the page's light view can notice.
        assertTrue(screen.settle { screen.shows("Theme Dark") })
        assertEquals("javascript:window.dispatchEvent(new Event('SET_DARK_THEME'))", answer(youtube, "SET_DARK_THEME"))
        assertNull(sent(youtube, "SET_LIGHT_THEME"))
    }

    @Test
    fun subtitlesComeFromTheServiceAndAFailedUploadAnswersFalse() {
        openYoutube()
        val url = mediaFile()
        System.setProperty("RENDALIA_WHISPER_URL", System.getProperty("RENDALIA_CLOUD_FUNCTION_BASE_URL"))
        post("GENERATE_SUBTITLES", """{"front":"ja","back":"$url"}""")
        val subtitles = answer(youtube, "GENERATE_SUBTITLES")
        assertTrue(subtitles, subtitles.contains("{ ok: \"true\", result: \"[ja] audio-"))
        assertTrue(subtitles, subtitles.contains(".mp4\\n"))

        // The service's host on a port nothing listens on.
        val closed = ServerSocket(0).use { it.localPort }
        System.setProperty("RENDALIA_WHISPER_URL", "http://127.0.0.1:$closed")
        post("GENERATE_SUBTITLES", """{"front":"ja","back":"$url"}""")
        // A refused connection is answered with ok "false" and an empty result instead of leaving
        // the page without a reply.
        assertTrue(answer(youtube, "GENERATE_SUBTITLES").contains("{ ok: \"false\", result: \"\" }"))
    }

    @Test
    fun aConfirmedCardGoesToSrsHomesDispatcher() {
        openYoutube()
        post("CONFIRM_CREATE_CARD", """{"front":"猫","back":"cat"}""")
        assertTrue(answer(youtube, "CONFIRM_CREATE_CARD").contains("{ ok: \"true\" }"))
        // SRS home's handler sends the card to its study page, and its dispatcher back to this page.
        assertTrue(answer(study, "RENDALIA_APP_SRS::DICTIONARY_SEND_CARD").contains("{\"front\":\"猫\",\"back\":\"cat\"}"))
        // The same card comes back to the YouTube page as REVIEW_CREATE_CARD after the study page
        // has been sent it.
        assertTrue(answer(youtube, "REVIEW_CREATE_CARD").contains("{\"front\":\"猫\",\"back\":\"cat\"}"))
    }
}

/** Robolectric's WebView, keeping every script the app runs in it (Robolectric keeps only the last). */
@Implements(WebView::class)
class ScriptsWebView : ShadowWebView() {
    /**
     * A synchronized list, because settle lets the app's other threads run while the test reads
     * and removes scripts.
     */
    val scripts: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        // The script is recorded before super runs, because the shadow's own record keeps only the
        // latest script.
        scripts.add(script)
        super.evaluateJavascript(script, callback)
    }
}

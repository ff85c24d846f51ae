package com.rendalia.android

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Choreographer
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.runtime.CompositionLocal
import androidx.core.content.FileProvider
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import app.sync.ComponentScope
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.auth.auth
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import localserver.LocalServer
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.compose.LocalKoinApplication
import org.koin.compose.LocalKoinScope
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): `mvn -B -o test -Dtest=AppStart [-Dstart.send=TEXT]`. Starts the
 * local stand-in server, lets Robolectric create RendaliaApp and launch MainActivity with the
 * launcher intent (or a SEND intent with TEXT), lets the first screen settle, prints what it shows
 * and writes target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
class AppStart {
    @After fun stop() { stopKoin() }

    @Test
    fun start() {
        val screen = AppScreen.launch(System.getProperty("start.send")?.takeIf { it.isNotEmpty() })
        screen.settle { screen.lines().any { !it.startsWith("[") } }
        println("--- the screen shows:\n" + screen.lines().joinToString("\n"))
        screen.png(File("target/start.png"))
    }
}

/** The audio search hosts on the stand-in's /audio route: word and reading, else (no reading, or a 404) the word alone. */
fun useStandInAudioHosts(base: String) {
    System.setProperty("audioHost", """[{"host":"$base/audio","pathSegments":["%LANG%","%WORD%","%READING%"],
        "removeElementIfNoSourceProvided":false,"skipSourceIfOptionalParameterNotProvided":true,
        "backup":{"host":"$base/audio","pathSegments":["%LANG%","%WORD%"]}}]""")
    System.setProperty("sentenceAudioHost", """[{"host":"$base/audio","pathSegments":["%LANG%","%WORD%"]}]""")
}

/** MainActivity as Robolectric launched it, read and driven through its Compose semantics tree. */
class AppScreen(val activity: MainActivity) {
    companion object {
        private val server by lazy { LocalServer.start() }

        /** The previous start's activity and core, ended before the next start (a sandbox serves many tests). */
        private var last: Pair<ActivityController<MainActivity>, ComponentScope>? = null

        fun launch(sendText: String? = null): AppScreen {
            last?.let { (activity, core) -> core.cancel(); runCatching { activity.pause().stop().destroy() } }
            val base = LocalServer.baseUrl(server)
            for (key in listOf("SYNC_SERVER_HOST", "FORCE_SYNC_HOST", "FILE_SYNC_WORKER_HOST",
                    "RENDALIA_CLOUD_FUNCTION_BASE_URL", "RENDALIA_TATOEBA_URL", "RENDALIA_ANKI_CONNECT_URL")) {
                System.setProperty(key, base)
            }
            System.setProperty("LOG_FORWARD_URL", "$base/log")
            System.setProperty("RENDALIA_CLOUD_FUNCTION_APP_URL", "$base/app")
            System.setProperty("RENDALIA_PARSER_BASE_URL", "$base/parser-new")
            System.setProperty("RENDALIA_DICTIONARY_BASE_URL", "$base/dicts/")
            System.setProperty("RENDALIA_DECONJUGATION_BASE_URL", "$base/deconjugation/")
            useStandInAudioHosts(base)
            val intent = if (sendText == null) {
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            } else {
                Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, sendText)
            }
            resetKoinCompose()
            resumeComposeDispatcher()
            // FileProvider keeps its roots per authority for the sandbox's life; each test has a new files dir.
            (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
            val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
            last = controller to GlobalContext.get().get()
            return AppScreen(controller.get())
        }

        /**
         * Registers a verified stand-in account whose subscription the test sets (the service side's
         * call), launches the app and signs in through the login screen; returns once SRS home's
         * study page is up.
         */
        fun signedIn(): AppScreen {
            val email = "user${System.nanoTime()}@test.example"
            runBlocking {
                Firebase.auth.createUserWithEmailAndPassword(email, "secret1").user!!.sendEmailVerification()
                Firebase.auth.applyVerificationMail(email)
                Firebase.auth.setCustomUserClaims(email, mapOf("subscriptionStatus" to "FREE_TRIAL",
                    "subscriptionEndUnixTimestamp" to System.currentTimeMillis() / 1000 + 30 * 86400))
                Firebase.auth.signOut()
            }
            val screen = launch()
            check(screen.settle { screen.shows("Sign in to your account") }) { "no login screen: ${screen.lines()}" }
            screen.type("E-mail", email)
            screen.type("Password", "secret1")
            screen.click("Sign in")
            check(screen.settle { screen.webView("rendaliaCoreApiTransmit") != null }) { "no SRS home" }
            return screen
        }

        /**
         * Robolectric empties the main looper and the choreographer's callbacks between tests, and with them
         * a dispatch that Compose's main dispatcher (one for the sandbox) had posted: its flags then say the
         * dispatch is on the way, and no later composition runs. Posted again, a dispatch that is still
         * there runs twice, the second time with nothing to do.
         */
        private fun resumeComposeDispatcher() {
            val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
            fun field(name: String) = AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }
            val callback = field("dispatchCallback").get(dispatcher)
            if (field("scheduledTrampolineDispatch").getBoolean(dispatcher)) (field("handler").get(dispatcher) as Handler).post(callback as Runnable)
            if (field("scheduledFrameDispatch").getBoolean(dispatcher)) dispatcher.choreographer.postFrameCallback(callback as Choreographer.FrameCallback)
        }

        /** Koin Compose keeps its first Koin as the default for the sandbox's life: point it at this start's. */
        @OptIn(org.koin.core.annotation.KoinInternalApi::class)
        private fun resetKoinCompose() {
            val holder = Class.forName("androidx.compose.runtime.LazyValueHolder").getConstructor(Function0::class.java)
            val field = CompositionLocal::class.java.getDeclaredField("defaultValueHolder").apply { isAccessible = true }
            field.set(LocalKoinApplication, holder.newInstance({ GlobalContext.get() }))
            field.set(LocalKoinScope, holder.newInstance({ GlobalContext.get().scopeRegistry.rootScope }))
        }
    }

    /** Runs the main looper (and lets the app's other threads work) until [done] or [seconds] pass. */
    fun settle(seconds: Long = 20, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    private fun root(view: View = activity.window.decorView): RootForTest? = view as? RootForTest
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { root(group.getChildAt(it)) } }

    fun nodes(): List<SemanticsNode> = root()?.semanticsOwner?.getAllSemanticsNodes(true) ?: emptyList()

    private fun SemanticsNode.text(): String = listOfNotNull(
        config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
        config.getOrNull(SemanticsProperties.EditableText)?.let { "\"$it\"" },
    ).joinToString(" ")

    /** What the screen shows: each text, a field as [field] label "value", a button as [button]. */
    fun lines(): List<String> = nodes().mapNotNull { node ->
        val text = node.text()
        when {
            SemanticsActions.SetText in node.config -> "[field] $text"
            SemanticsActions.OnClick in node.config -> "[button] $text"
            text.isNotEmpty() -> text
            else -> null
        }
    }

    fun shows(text: String) = nodes().any { it.text().contains(text) }

    fun click(label: String) {
        nodes().first { SemanticsActions.OnClick in it.config && it.text().contains(label, ignoreCase = true) }
            .config[SemanticsActions.OnClick].action!!.invoke()
    }

    /**
     * Clicks the icon button whose content description is [description]; null clicks SRS home's menu
     * button, which has neither text nor description.
     */
    fun clickIcon(description: String?) = nodes().first {
        SemanticsActions.OnClick in it.config && SemanticsProperties.Text !in it.config &&
            it.config.getOrNull(SemanticsProperties.ContentDescription)?.firstOrNull() == description
    }.config[SemanticsActions.OnClick].action!!.invoke()

    /** Taps the text [text] with a finger (a ClickableText has no click action in the semantics tree). */
    fun tap(text: String) {
        val center = nodes().first { it.text().contains(text) }.boundsInWindow.center
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val pointer = MotionEvent.PointerProperties().apply { id = 0; toolType = MotionEvent.TOOL_TYPE_FINGER }
            val coords = MotionEvent.PointerCoords().apply { x = center.x; y = center.y; pressure = 1f; size = 1f }
            val event = MotionEvent.obtain(time, time + 50L * action, action, 1, arrayOf(pointer), arrayOf(coords),
                0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0)
            activity.window.decorView.dispatchTouchEvent(event)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    fun type(label: String, value: String) {
        nodes().first { SemanticsActions.SetText in it.config && it.text().contains(label) }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
    }

    /** The WebView that carries the page bridge [name] (SrsWebView's, the dictionary's...), if shown. */
    fun webView(name: String): WebView? = webViews(name).firstOrNull()

    /** Every WebView shown that carries the page bridge [name], in view order. */
    fun webViews(name: String, view: View = activity.window.decorView): List<WebView> =
        listOfNotNull((view as? WebView)?.takeIf { shadowOf(it).getJavascriptInterface(name) != null }) +
            ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { webViews(name, group.getChildAt(it)) } } ?: emptyList())

    fun png(file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("--- wrote ${file.path} (${view.width}x${view.height})")
    }
}

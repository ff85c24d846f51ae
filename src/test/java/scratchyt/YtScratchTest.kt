package scratchyt

import androidx.test.core.app.ApplicationProvider
import app.auth.AuthRepository
import app.auth.ThemeMode
import app.youtube.*
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.auth.auth
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class YtScratchTest {
    @Test fun run() = runBlocking {
        val server = localserver.LocalServer.start()
        val base = localserver.LocalServer.baseUrl(server)
        System.setProperty("RENDALIA_WHISPER_URL", base)
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        val media = File(ctx.cacheDir, "src.mp4").apply { writeBytes(ByteArray(200_000) { it.toByte() }) }
        val id = media.toURI().toString()
        prepareVideoFiles(ctx, id, "")
        println("PROGRESS " + readDownloadProgress(File(ctx.cacheDir, progressFileName(id))) + " size " + File(ctx.cacheDir, audioFileName(id)).length())
        val repo = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AuthRepository::class.java)) { _, m, _ ->
            if (m.name == "awaitLanguageReady") MutableStateFlow(ThemeMode.AUTOMATIC) else null
        } as AuthRepository
        val handler = app.bridge.SrsApiHandler(object : app.account.SessionSource { override fun onReceive(receiver: (String) -> Unit) {}; override fun forward(message: String) {} }, kotlinx.serialization.json.Json, false)
        val vm = YoutubeScreenState(handler, repo, app.sync.HttpClients.defaultClient)
        println("NOUSER " + vm.getSubtitles(File(ctx.cacheDir, audioFileName(id)).path, "ja"))
        Firebase.auth.createUserWithEmailAndPassword("yt@example.com", "secret123")
        println("SUBS " + vm.getSubtitles(File(ctx.cacheDir, audioFileName(id)).path, "ja"))
        System.setProperty("RENDALIA_WHISPER_URL", base + "/nothing")
        println("ERR " + vm.getSubtitles(File(ctx.cacheDir, audioFileName(id)).path, "ja"))
        server.stop(0)
    }
}

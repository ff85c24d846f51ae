/*
 * Base class for the core tests. Before each test it points the host system properties at one
 * local HttpServer, starts Koin with the app's modules, registers a new account and waits for its
 * database. After each test it cancels the scope, stops Koin and signs out. Subclasses use core
 * and email. To rebuild mid-test they call stopCore before startCore, because Koin cannot be
 * started twice.
 */
package app.sync

import android.app.Application
import app.modules.AppModules
import com.rendalia.android.useStandInAudioHosts
import com.sun.net.httpserver.HttpServer
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.auth.auth
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import localserver.LocalServer
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import platform.platformModules

/**
 * The core as the app has it: Koin started the way RendaliaApp starts it, hosts pointed at the
 * local stand-in server, a new account registered and its database open.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
abstract class KoinCoreTest {
    /**
     * Reassigned by tests that rebuild the scope.
     */
    protected lateinit var core: ComponentScope
    /**
     * nanoTime makes each instance's address unique, so every test registers a new account.
     */
    protected val email = "core${System.nanoTime()}@test.example"

    @Before
    fun start(): Unit = runBlocking {
        val base = LocalServer.baseUrl(server)
        for (key in listOf("SYNC_SERVER_HOST", "FORCE_SYNC_HOST", "FILE_SYNC_WORKER_HOST", "LOG_FORWARD_URL",
                "RENDALIA_CLOUD_FUNCTION_BASE_URL", "RENDALIA_TATOEBA_URL", "RENDALIA_ANKI_CONNECT_URL"))
            // Set before startCore so the modules read these hosts when they are created.
            System.setProperty(key, base)
        System.setProperty("RENDALIA_CLOUD_FUNCTION_APP_URL", "$base/app")
        System.setProperty("RENDALIA_PARSER_BASE_URL", "$base/parser-new")
        System.setProperty("RENDALIA_DECONJUGATION_BASE_URL", "$base/deconjugation/")
        System.setProperty("RENDALIA_DICTIONARY_BASE_URL", "$base/dicts")
        useStandInAudioHosts(base)
        core = startCore()
        core.accountManager.register(email, "secret1")
        // Waits for the registered account's database before any test body runs.
        core.navigator.awaitDatabaseReady()
    }

    /** As RendaliaApp starts Koin. */
    protected fun startCore(): ComponentScope {
        startKoin {
            androidContext(RuntimeEnvironment.getApplication())
            modules(AppModules.allModules(false, false) + platformModules())
        }
        // Resolves ComponentScope from the function's return type.
        return GlobalContext.get().get()
    }

    protected fun stopCore() {
        // The scope is cancelled before Koin stops, so its coroutines end first.
        core.cancel()
        stopKoin()
    }

    @After
    fun stop(): Unit = runBlocking {
        stopCore()
        // Signing out lets the next test register without a user already signed in.
        Firebase.auth.signOut()
    }

    companion object {
        /** One stand-in server for the run: some hosts are read once per process (RemoteFileSyncer's). */
        val server: HttpServer by lazy { LocalServer.start() }
    }
}

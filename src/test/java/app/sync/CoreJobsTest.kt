package app.sync

import android.app.Application
import app.account.SessionSource
import app.auth.AuthRepository
import app.modules.AppModules
import app.trial.FreeTrialException
import com.sun.net.httpserver.HttpServer
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.auth.auth
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import localserver.LocalServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import platform.platformModules

/** The core's jobs through ComponentScope as Koin creates it, hosts on the local stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CoreJobsTest {
    private lateinit var server: HttpServer
    private lateinit var core: ComponentScope
    private val email = "core${System.nanoTime()}@test.example"

    @Before
    fun start(): Unit = runBlocking {
        server = LocalServer.start()
        val base = LocalServer.baseUrl(server)
        for (key in listOf("SYNC_SERVER_HOST", "FORCE_SYNC_HOST", "FILE_SYNC_WORKER_HOST", "LOG_FORWARD_URL",
                "RENDALIA_CLOUD_FUNCTION_BASE_URL", "RENDALIA_TATOEBA_URL", "RENDALIA_ANKI_CONNECT_URL"))
            System.setProperty(key, base)
        System.setProperty("RENDALIA_CLOUD_FUNCTION_APP_URL", "$base/app")
        System.setProperty("RENDALIA_PARSER_BASE_URL", "$base/parser-new")
        System.setProperty("RENDALIA_DECONJUGATION_BASE_URL", "$base/deconjugation/")
        core = startCore()
        core.accountManager.register(email, "secret1")
        core.navigator.awaitDatabaseReady()
    }

    /** As RendaliaApp starts Koin. */
    private fun startCore(): ComponentScope {
        startKoin {
            androidContext(RuntimeEnvironment.getApplication())
            modules(AppModules.allModules(false, true) + platformModules())
        }
        return GlobalContext.get().get()
    }

    private fun stopCore() {
        core.cancel()
        stopKoin()
    }

    @After
    fun stop(): Unit = runBlocking {
        stopCore()
        Firebase.auth.signOut()
        server.stop(0)
    }

    private suspend fun newDeck() = core.reviewScheduler2.prepareInfo(DeckInfo(name = "Test", icon = "", lang = "en"))!!

    /** Cards of [deck] (type 0) whose fields hold [text]: the first 100, from offset 0. */
    private suspend fun find(text: String, deck: Long) = core.sessionState.collectCards(text, SearchQueryField.ALL,
        listOf(deck), listOf(0L), emptyList(), 100, 0, null, SearchKind.ALL, 0, null, null, null, false).map { it.id }

    @Test
    fun cardIsAddedFoundEditedDeletedAndUndone() = runBlocking {
        val cards = core.sessionState
        val deck = newDeck()
        val id = cards.reloadCards(listOf(CardInfo(deckId = deck, typeId = 0, fields = listOf("cat", "The cat sleeps."))))[0]
        assertEquals(listOf(id), find("cat", deck))
        cards.saveCard(cards.getCardInfo(id).copy(fields = listOf("dog", "The dog sleeps.")))
        assertEquals("dog", cards.loadCard(id).primaryField)
        assertEquals(listOf(id), find("dog", deck))
        cards.deleteCards(listOf(id), false)
        assertEquals(emptyList<Long>(), find("dog", deck))
        core.navigator.rollbackLastMigration()
        assertEquals(listOf(id), find("dog", deck))
    }

    @Test
    fun answeringACardMovesItsDueDay() = runBlocking {
        val id = core.sessionState.reloadCards(listOf(CardInfo(deckId = newDeck(), typeId = 0, fields = listOf("cat", "A cat."))))[0]
        val today = core.reviewScheduler.currentDayStart()
        core.reviewScheduler.applyAnswer(id, ReviewType.LEARN, 1000.0)
        val learned = core.sessionState.loadCard(id)
        assertEquals(today + 1, learned.due)
        core.reviewScheduler.applyAnswer(id, ReviewType.PASS, 1000.0)
        val passed = core.sessionState.loadCard(id)
        assertTrue("due ${passed.due} after ${learned.due}", passed.due > learned.due)
        assertEquals(passed.due, today + Math.ceil(passed.interval).toLong())
    }

    @Test
    fun theTrialGateRefusesThe101stCardOfAFreeAccount() = runBlocking {
        val deck = newDeck()
        val cards = core.sessionState
        cards.reloadCards((1..100).map { CardInfo(deckId = deck, typeId = 0, fields = listOf("w$it", "s$it")) })
        val refused = runCatching { cards.reloadCards(listOf(CardInfo(deckId = deck, typeId = 0, fields = listOf("w", "s")))) }
        assertTrue(refused.exceptionOrNull() is FreeTrialException)
        assertEquals(100, cards.getCardInfos().size)
        assertTrue(core.freeTrialManager.refreshTrialState())
    }

    @Test
    fun aSettingSavedIsReadBackAfterTheScopeIsRebuilt() = runBlocking {
        core.preferenceStore.setValue("newMax", "7")
        stopCore()
        core = startCore()
        GlobalContext.get().get<AuthRepository>().coreInitStatus().first { it.getOrNull() == true }
        core.navigator.awaitDatabaseReady()
        assertEquals("7", core.preferenceStore.lookupValue("newMax"))
    }

    @Test
    fun aJsonRpcRequestIsAnsweredThroughTheResponder() = runBlocking {
        val replies = java.util.concurrent.LinkedBlockingQueue<JsonObject>()
        val session = GlobalContext.get().get<SessionSource>()
        // Events (no "id") come through the same responder; only replies are kept.
        session.onReceive { msg -> Json.parseToJsonElement(msg).jsonObject.takeIf { "id" in it }?.let { replies.add(it) } }
        session.forward("""{"id":1,"method":"ping","params":{}}""")
        val ok = replies.poll(10, java.util.concurrent.TimeUnit.SECONDS)!!
        assertEquals("1", ok["id"]!!.jsonPrimitive.content)
        assertEquals("pong", ok["result"]!!.jsonPrimitive.content)
        session.forward("""{"id":2,"method":"noSuchMethod","params":{}}""")
        val bad = replies.poll(10, java.util.concurrent.TimeUnit.SECONDS)!!
        assertEquals("2", bad["id"]!!.jsonPrimitive.content)
        assertEquals("Invalid method: noSuchMethod", bad["error"]!!.jsonPrimitive.content)
    }
}

package app.sync

import app.account.SessionSource
import app.auth.AuthRepository
import app.cash.sqldelight.async.coroutines.awaitAsOneOrNull
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.auth.auth
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import localserver.LocalServer
import localserver.SyncStore
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext

/** Push, pull and the file worker through the Syncer and FileSyncer of the Koin-built core. */
class SyncJobsTest : KoinCoreTest() {
    private suspend fun addCard(text: String): Long {
        val deck = core.reviewScheduler2.prepareInfo(DeckInfo(name = "Test", icon = "", lang = "en"))!!
        return core.sessionState.reloadCards(listOf(CardInfo(deckId = deck, typeId = 0, fields = listOf(text, "A $text."))))[0]
    }

    /** Pushes, then waits until nothing waits for upload (an automatic push may hold the rows still). */
    private suspend fun pushAll() {
        core.syncer.pushSync(false)
        withTimeout(10_000) { while (core.sessionState.getCardItems().isNotEmpty()) delay(50) }
    }

    @Test
    fun aCardPushedFromOneDatabaseIsPulledIntoAnEmptyOne() = runBlocking {
        val id = addCard("cat")
        pushAll()
        // The same account on a second, empty database; a pull the sign-in started is stopped first.
        core.navigator.openDatabaseFile(fileName = "second.db")
        assertTrue(runCatching { core.sessionState.loadCard(id) }.isFailure)
        core.syncer.awaitSyncJob()
        core.syncer.startSync()
        assertEquals("cat", core.sessionState.loadCard(id).primaryField)
    }

    @Test
    fun aPulledRowReplacesAnOlderLocalRowButNotANewerOne() = runBlocking {
        val id = addCard("cat")
        pushAll()
        val mod = core.sessionState.loadCard(id).mod
        /** The card as another device changed it [ms] after this one did, held by the server as newly arrived. */
        fun changedElsewhere(ms: Long, text: String) = synchronized(SyncStore) {
            val cards = SyncStore.rows.getValue(Firebase.auth.currentUser!!.uid).getValue("cards")
            val row = JsonObject(cards.getValue("$id").json + mapOf("mod" to JsonPrimitive(mod + ms), "primaryField" to JsonPrimitive(text)))
            cards["$id"] = SyncStore.Row(row, SyncStore.stamp())
        }
        core.syncer.awaitSyncJob()
        changedElsewhere(1000, "dog")
        core.syncer.startSync()
        assertEquals("dog", core.sessionState.loadCard(id).primaryField)
        // Older than the row now held here: the pull leaves it.
        changedElsewhere(500, "cow")
        core.syncer.startSync()
        assertEquals("dog", core.sessionState.loadCard(id).primaryField)
    }

    /** The message of the next [event] the page is sent whose state is [state]. */
    private fun LinkedBlockingQueue<JsonObject>.next(event: String, state: String): String {
        while (true) {
            val sent = poll(30, TimeUnit.SECONDS) ?: throw AssertionError("no $event $state")
            val result = sent["result"] as? JsonObject ?: continue
            if (sent["event"]?.jsonPrimitive?.content == event && result["state"]?.jsonPrimitive?.content == state)
                return result["msg"]?.jsonPrimitive?.content ?: ""
        }
    }

    @Test
    fun aFailedRequestLeavesTheErrorStateTheRowsWaitingAndThePullTimeKept() = runBlocking {
        // A core rebuilt on sync hosts that answer 404 to every call (nothing is served under /gone):
        // the sync host and the force-pull host a failed push's follow-up pull goes to.
        val hosts = listOf("SYNC_SERVER_HOST", "FORCE_SYNC_HOST").associateWith { System.getProperty(it) }
        for (key in hosts.keys) System.setProperty(key, LocalServer.baseUrl(server) + "/gone")
        core.syncer.awaitSyncJob() // the first core's pull, on the same database file, ends before the rebuild
        stopCore()
        core = startCore()
        hosts.forEach { (key, host) -> System.setProperty(key, host) }
        GlobalContext.get().get<AuthRepository>().coreInitStatus().first { it.getOrNull() == true }
        val db = core.navigator.awaitDatabaseReady()
        val sent = LinkedBlockingQueue<JsonObject>()
        GlobalContext.get().get<SessionSource>().onReceive { sent.add(Json.parseToJsonElement(it).jsonObject) }
        addCard("cat")
        core.syncer.pushSync(false)
        assertTrue(sent.next("pushSyncState", "ERROR").contains(" 404 "))
        assertEquals(1, core.sessionState.getCardItems().size)
        core.syncer.awaitSyncJob()
        val pulledUntil = db.offlineDao.lastPullSyncQuery().awaitAsOneOrNull()
        val pull = launch(Dispatchers.Default) { core.syncer.startSync() }
        assertTrue(sent.next("initialPullSyncState", "ERROR").contains(" 404 "))
        assertEquals(pulledUntil, db.offlineDao.lastPullSyncQuery().awaitAsOneOrNull())
        // The pull is tried again after a back-off and fails again, until it is stopped.
        sent.next("initialPullSyncState", "ERROR")
        core.syncer.awaitSyncJob()
        pull.join()
        sent.next("initialPullSyncState", "IDLE")
        Unit
    }

    @Test
    fun aFileUploadedComesBackEqual() = runBlocking {
        val bytes = "a small media file".toByteArray()
        val path = core.fileSyncer.uploadFile(Base64.getEncoder().encodeToString(bytes), "note.txt", UploadCategory.SRSMEDIA)
            .getOrThrow().mediaFilePath
        val back = core.fileSyncer.deleteFile(path).getOrThrow().resolvedFile.fileBase64
        assertArrayEquals(bytes, Base64.getDecoder().decode(back))
    }
}

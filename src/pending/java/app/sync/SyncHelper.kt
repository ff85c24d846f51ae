package app.sync

import co.touchlab.kermit.Logger
import app.cash.sqldelight.async.coroutines.awaitAsOneOrNull
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.delete
import io.ktor.client.request.get
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json

class SyncHelper(
    private val deviceId: String,
    private val userId: String,
    private val config: SyncConfig,
    private val scope: CoroutineScope,
) : BaseRepository() {
    companion object {
        /**
         * This is fixed once, when the companion is first used, so defaultTimeout returns the same
         * epoch millis for the whole process.
         */
        private val sessionStamp: Long = Clock.System.now().toEpochMilliseconds()

        val defaultTimeout: Long get() = sessionStamp
    }

    class SyncFailureException(message: String) : Exception(message)
    class SyncRequestException(message: String) : Exception(message)
    class SyncException(message: String) : Exception(message)

    private val logger = Logger(CoreScope.loggerConfig(), "Core - Syncer")
    private val json: Json = Json { }
    private val busyMutable = MutableStateFlow(false)
    private val busy: StateFlow<Boolean> = busyMutable.asStateFlow()
    private var syncJob: Job? = null
    private var pendingPull: Boolean = false
    private var active: Boolean = false
    private var delayedPull: Boolean = false
    /**
     * This returns at once and does not wait for the pull to finish.
     */
    fun launchSync() {
        scope.launch {
            pullSync()
        }
    }
    suspend fun pushCards(cards: SyncObject) {
        getCoreDatabase().nowMillis
        // An empty batch returns before any sync or transaction starts.
        if (cards.isEmptyReview()) {
            return
        }
        NonBrowserSyncer.syncAll(cards, getCardManager(), getCardWordRelationMgr(), syncRepository, getCoreDatabase())
        // The deletion check runs in one transaction, after syncAll has finished.
        val startCollection = getCoreDatabase().awaitDatabaseReady()
        startCollection.transaction {
            syncCardDeletions(cards.cards)
        }
    }
    suspend fun awaitSyncJob() {
        var previousJob: Job?
        syncMutex.withLock {
            previousJob = syncJob?.takeIf { j -> j.isActive }
            previousJob?.cancel()
        }
        // The join happens outside the lock, so a cancelled job that itself needs syncMutex can
        // still finish.
        previousJob?.join()
        syncMutex.withLock {
            val currentJob = syncJob
            // A job started while we waited is still active and not the one we cancelled, so it
            // keeps its slot and the load state.
            if (currentJob === previousJob || currentJob == null || !currentJob.isActive) {
                syncJob = null
                setPullStateValue(LoadState.Idle)
            }
        }
    }
    fun unpause() {
        logger.i { "Unpausing syncer" }
        busyMutable.value = false
        if (pendingPull) {
            logger.i { "Launching pending pull sync after unpause" }
            scope.launch {
                pullSync()
            }
        }
        // A push runs if the syncer is active or a pull was delayed.
        if (active || delayedPull) {
            logger.i { "Launching pending push sync after unpause" }
            scope.launch {
                pushSync()
            }
        }
    }
    suspend fun deleteServerDatabase() {
        logger.w {
            "This will delete your database on the server completely! Only use for testing and if you know what you are doing!"
        }
        val client = HttpClients.defaultClient
        val getUserId = userId

        // The server hands out the URL that the database is then deleted through.
        val deleteUrl = client.get("$getUserId/db-force-sync-delete-url") {
            bearerAuth(accountManager.authClient.getIdToken())
            timeout { }
        }.body<String>()
        HttpClients.defaultClient.delete(deleteUrl) {
            timeout { }
        }
    }
    suspend fun syncCardDeletions(cards: List<SerializableCard>) {
        // Cards are handled in ascending id order, whatever order the batch had.
        val sortedCards = cards.sortedBy(SerializableCard::id)

        logger.v { "sortedCards: $sortedCards" }

        for (card in sortedCards) {
            val dbLocal = getCoreDatabase().awaitDatabaseReady()
            val delStatusInLocalDB = dbLocal.lessonDao.selectCardStatus(card.id).awaitAsOneOrNull()

            // A card with no local status row is treated as status 0, which means it is not
            // deleted.
            val deletedCardsFromUndo = if (delStatusInLocalDB != null) { delStatusInLocalDB.deletedStatus } else { 0L }

            println("delStatusInLocalDB: ${deletedCardsFromUndo}, card.id: ${card.id}")

            // Only a positive deletedStatus counts as a deletion by the user.
            if (deletedCardsFromUndo > 0L) {
                println("card $card was deleted by the user")
                val db = getCoreDatabase().awaitDatabaseReady()
                db.lessonDao.countCards(getCoreDatabase().nowMillis, card.updatedAt)
            }
        }
    }

    private val syncMutex = Mutex()
}

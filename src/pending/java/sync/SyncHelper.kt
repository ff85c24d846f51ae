package sync

import app.sync.CoreScope
import app.sync.NetworkConnectivityMonitor
import app.sync.ReloadCollector
import app.sync.SyncObject
import app.cash.sqldelight.async.coroutines.awaitAsOneOrNull
import co.touchlab.kermit.Logger
import env.Environment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json

/**
 * Keeps the local database in sync with the backend.
 */
class SyncHelper(
    private val accountId: String,
    private val clientId: String,
    private val settings: NetworkConnectivityMonitor,
    private val backupStore: StateFlow<Boolean>,
    private val scope: CoroutineScope,
    private val pullMutex: Mutex,
): ReviewBase()
{

    private val json = Json { prettyPrint = true; encodeDefaults = true }
    private val logger = Logger(CoreScope.loggerConfig(), "Core - Syncer")

    // Push job state; the flags queue a push requested while another one runs or the syncer is paused.
    private var loopJob: Job? = null
    private var isSyncing = false
    private var pendingLoop = false
    private var loopPaused = false

    /**
     * Starts collecting the reload and sync request flows.
     */
    private fun startCollectors() {
        scope.launch { reloadRequests().collect(ReloadCollector(this@SyncHelper)) }
        scope.launch { syncRequests().collect(SyncEmitter(this@SyncHelper)) }
    }

    /**
     * Fetches every pair of ids in learningWordIDs in parallel, stores the results and syncs cards that have been replaced.
     */
    suspend fun pullLearningMaterials(learningWordIDs: List<Pair<Long, Long>>): Result<Unit> {
        val pullJobs: List<Deferred<SyncObject>> =
            learningWordIDs.map { LM -> val wordId = LM.first; val collection = LM.second; async { pullLearningMaterial(wordId, collection) } }

        // awaitAll waits for every fetch and throws on the first failure, so a failed fetch stores
        // no cards at all.
        pullJobs.awaitAll().forEach { cardsObject ->
            pushCards(cardsObject)
            // Cards with a positive replacementCardId are stored first and then handed to
            // syncCardDeletions.
            val cardDeletions = cardsObject.cards.filter { it.replacementCardId > 0 }
            if (cardDeletions.isNotEmpty()) {
                syncCardDeletions(cardDeletions)
            }
        }

        logger.v { "pullLearningMaterial: Sync into database complete" }
        // Never returns a failed Result; errors propagate as exceptions.
        return Result.success(Unit)
    }

    companion object {
        /**
         * Fixed once, when the companion is first initialized, and shared by every instance.
         */
        val sessionStamp: Long = Clock.System.now().toEpochMilliseconds()
    }

    class SyncException(message: String) : Exception(message)

    class SyncRequestException(message: String) : Exception(message)

    /**
     * Runs a full pull when forced or when no pull has been recorded yet, otherwise an incremental pull.
     */
    suspend fun pullSync(force: Boolean) {
        if (Environment.variable("EXECUTION_ENV")?.lowercase() == "server") return

        logger.i { "Pull sync: (force=$force)" }

        val lastPullSyncTimestamp: Long? =
            database().awaitDatabaseReady().offlineDao.lastPullSyncQuery().awaitAsOneOrNull()

        logger.i { "Pull sync: lastPullSyncTimestamp=$lastPullSyncTimestamp" }
        database().nowMillis

        /**
         * A stored timestamp of zero counts as never pulled, so it triggers a full pull just like
         * null.
         */
        if (force || lastPullSyncTimestamp == null || lastPullSyncTimestamp == 0L) {
            forcePullSync()
        } else {
            startSync()
        }
    }

    /**
     * Starts a push sync, or queues one if a push is already running or the syncer is paused.
     */
    suspend fun pushSync(auto: Boolean) {
        if (Environment.variable("EXECUTION_ENV")?.lowercase() == "server") return

        // An auto request that arrives during a running push sets loopPaused, while a manual one
        // sets pendingLoop; either way it is recorded, not run now.
        if (loopJob?.isActive == true) {
            logger.i { "Push sync: Job already running, queueing" }
            if (auto) {
                loopPaused = true
            } else {
                pendingLoop = true
            }
            return
        }

        if (backupStore.value) {
            logger.i { "Push sync: Syncer is paused, queueing" }
            if (auto) {
                loopPaused = true
            } else {
                pendingLoop = true
            }
            return
        }

        val job = scope.launch { pushSyncWork(auto) }
        // The job is launched before being stored, and the write is made under pullMutex.
        pullMutex.withLock { loopJob = job }
        // Suspends the caller until this push finishes.
        loopJob?.join()
    }

    /**
     * Marks the entry with the given id and the rows belonging to its parent as changed.
     */
    suspend fun touchEntry(id: Long) {
        val now = database().nowMillis
        val entry = database().awaitDatabaseReady().entryDao.selectById(id).awaitAsOneOrNull()
        if (entry != null) {
            database().awaitDatabaseReady().entryDao.touchByParent(now, entry.parentId)
            database().awaitDatabaseReady().detailDao.touchByParent(now, entry.parentId)
        }
        // The change row is touched even when no entry with this id exists.
        database().awaitDatabaseReady().changeDao.touch(database().nowMillis, id)
    }

    fun resetStatus() {
        updateStatus(SyncStatus.Idle)
    }
}

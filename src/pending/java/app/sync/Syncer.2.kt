package app.sync

import co.touchlab.kermit.Logger
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.auth.auth
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import java.util.concurrent.CancellationException
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

// Incremental pull sync: starts the sync job or queues a request for it, and repeats
// the pull while more syncing is requested, waiting longer after each failure.
class Syncer : SyncComponent() {

    val syncThread: Logger = Logger(CoreScope.loggerConfig(), "Core - Syncer")

    val jsonConfig: Json = Json {
        // Unknown server fields are ignored rather than failing the decode.
        ignoreUnknownKeys = true
        encodeDefaults = false
        explicitNulls = false
    }

    private val serverUrl: String = ""

    private val clientName: String = ""

    val localSyncStore: NetworkConnectivityMonitor = NetworkConnectivityMonitor()

    private val startedAt: Long = 0L

    private val mutablePullState: MutableStateFlow<LoadState> = MutableStateFlow(LoadState.Idle)

    private val pullState: StateFlow<LoadState> = mutablePullState.asStateFlow()

    private val paused: StateFlow<Boolean> = MutableStateFlow(false)

    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Default)

    private var pullJob: Job? = null

    private var pushJob: Job? = null

    private var pullQueued: Boolean = false

    private var pushQueued: Boolean = false

    private val pullJobLock: Mutex = Mutex()

    class SyncException(message: String) : Exception(message)

    class SyncConflictException(message: String) : Exception(message)

    class PullSyncFailedException(message: String) : Exception(message)

    private suspend fun startSync() {
        val existingJob: Job? = pullJob

        // Only one pull job runs at a time. A call made while it runs, or while paused, sets a
        // flag and returns without waiting.
        if (existingJob?.isActive == true) {
            syncThread.i { "Incremental pull sync: Job already running, queueing" }
            pullQueued = true
            return
        }

        if (paused.value) {
            syncThread.i { "Incremental pull sync: Syncer is paused, queueing" }
            pullQueued = true
            return
        }

        // Launched on the syncer's own scope, then joined, so the caller waits for the whole pull.
        val newJob = scope.launch { runPullSync() }
        pullJobLock.withLock {
            pullJob = newJob
        }

        // Returns without waiting if pullJob has already been cleared.
        val job = pullJob ?: return

        job.join()
    }

    private suspend fun runPullSync() {
        try {
            setPullState(LoadState.InProgress)

            var backoffMs = INITIAL_BACKOFF_MS

            // Delay only on retries. After a failure the backoff doubles from 1000 ms to 2000,
            // 4000, 8000, 16000, then 30000 (32000 capped), plus jitter. The first pass runs at
            // once.
            do {
                if (backoffMs > INITIAL_BACKOFF_MS) {
                    delay(backoffWithJitter(backoffMs))
                }

                setPullRequested(false)
                // A six-digit id that ties together the log lines of one pass.
                val executionId: Long = Random.nextLong(100000L, 999999L)
                syncThread.i { "Incremental pull sync: Starting (executionId=$executionId)" }

                try {
                    if (localSyncStore.isConnected) {
                        bridge.emitEvent("pullSyncing", true)
                    }

                    val lastTimestamp = core.awaitDatabaseReady().offlineDao.lastPullSyncQuery().first()
                    // Taken before the request and stored only after pushCards succeeds. A failed
                    // pass keeps the old timestamp, so the same range is pulled again. Changes
                    // made while the request is in flight fall after the stored value.
                    val now = core.currentTimestamp()
                    syncThread.v { "Incremental pull sync: GET: ${getSyncServerHost()}/sync?timestamp=$lastTimestamp" }

                    val response = HttpClients.basicClient.get(getSyncServerHost() + "/sync") {
                        url.parameters.append("timestamp", lastTimestamp.toString())
                        // A missing user or token throws here and is handled like any other
                        // failure: retried with backoff.
                        bearerAuth(Firebase.auth.currentUser!!.getIdToken(false)!!)
                        // A request gets 100 s before timing out.
                        timeout { requestTimeoutMillis = 100000L }
                    }

                    when (response.status) {
                        HttpStatusCode.OK -> {
                            val syncObject = jsonConfig.decodeFromString<SyncObject>(response.bodyAsText())
                            syncThread.i { "Incremental pull sync: Received sync object (executionId=$executionId)" }
                            syncThread.v { "Incremental pull sync: " + jsonConfig.encodeToString(syncObject) }
                            pushCards(syncObject)
                            core.awaitDatabaseReady().offlineDao.updatePullSync(now)
                            syncThread.v { "Incremental pull sync: setLastPullSyncTimestamp($now)" }
                            setPaused(true)
                        }
                        HttpStatusCode.Conflict -> throw SyncConflictException("Sync conflict (id $executionId)")
                        else -> {
                            val statusCode = response.status.value
                            val body: String = response.body()
                            val message = "Failed pull-sync: (id $executionId) - $statusCode \u2013 $body"
                            val error = PullSyncFailedException(message)
                            syncThread.e { "Incremental pull sync: error $message" }
                            throw error
                        }
                    }

                    // A success resets the backoff, so the next failure starts again at the
                    // initial delay.
                    backoffMs = INITIAL_BACKOFF_MS
                } catch (e: Exception) {
                    // Cancellation returns instead of counting as a failure, so a cancelled job is
                    // not retried. The outer finally still resets the state and clears the job.
                    if (e is CancellationException) {
                        syncThread.i { "Incremental pull sync: Cancelled" }
                        setPullState(LoadState.Idle)
                        return
                    }
                    setPullState(LoadState.Error(e))
                    syncThread.e { "Incremental pull sync: Error $e, stacktrace: ${e.stackTraceToString()}" }
                    // Requests another pass so the loop retries after the backoff delay.
                    setPullRequested(true)
                    backoffMs = (backoffMs * 2).coerceAtMost(MAX_BACKOFF_MS)
                } finally {
                    if (localSyncStore.isConnected) {
                        bridge.emitEvent("pullSyncing", false)
                    }
                    syncThread.i { "Incremental pull sync: Complete (executionId=$executionId)" }
                }
            } while (isSyncing())
        } finally {
            setPullState(LoadState.Idle)
            setPullJob(null)
        }
    }

    companion object {
        /**
         * Set once, when the companion object is first initialised.
         */
        private val sessionStamp: Long = Clock.System.now().toEpochMilliseconds()

        private const val MAX_BACKOFF_MS = 30_000L
        private const val INITIAL_BACKOFF_MS = 1000L

        fun sessionStartMillis(): Long = sessionStamp
    }
}

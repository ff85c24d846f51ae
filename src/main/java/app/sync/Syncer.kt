/*
 * Keeps the local database and the sync servers in step: incremental pulls and pushes of
 * SyncObjects against syncServerHost, full database downloads and uploads through URLs handed out
 * by forceSyncHost, and applying pulled SyncObjects through the managers and DAOs. Incremental
 * pulls run as syncJob and pushes as loopJob, both launched in a private supervisor scope. The
 * busy flag pauses both kinds of job. The flags pendingPullSync, pendingLoop and loopPaused
 * remember requests that arrive while a job runs or the syncer is paused, so that the running loop
 * or unpause can replay them. Pull and push state live in StateFlows that collectors, started from
 * init, forward as RPC events, and requestSync and requestReload feed shared flows that
 * ReloadCollector and SyncEmitter collect.
 */
package app.sync

import app.cash.sqldelight.async.coroutines.awaitAsList
import app.cash.sqldelight.async.coroutines.awaitAsOneOrNull
import compression.CompressionMethod
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.auth.auth
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.util.reflect.TypeInfo
import korlibs.io.compression.compress
import korlibs.io.compression.uncompress
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.random.Random
import kotlin.reflect.typeOf
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import co.touchlab.kermit.Logger
import co.touchlab.kermit.Severity
import io.ktor.client.plugins.HttpTimeoutConfig
import io.ktor.http.HeadersBuilder
import io.ktor.http.URLBuilder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.put

class Syncer(
    instance: ComponentScope
) : BaseRepository(instance) {
    /**
     * Most methods log through this logger by checking minSeverity before calling processLog, so
     * the message string is only built when that severity is enabled.
     */
    private val logger: Logger =
        Logger(CoreScope.loggerConfig(), "Core - Syncer")

    /**
     * Decodes learning-material payloads, ignoring unknown keys and encoding default values;
     * jsonConfig, used for the incremental pull and push, differs by leaving defaults and nulls
     * out of its output.
     */
    private val json: Json =
        Json { configureJsonOptions(this) }

    /**
     * Both hosts come from the environment, with example fallbacks. syncServerHost serves /sync
     * and the learning-material endpoints; forceSyncHost hands out the URLs that full database
     * backups, uploads, downloads and deletions then go to.
     */
    private val syncServerHost: String = CoreEnv.getEnv("SYNC_SERVER_HOST", "https://sync-server.example")
    private val forceSyncHost: String = CoreEnv.getEnv("FORCE_SYNC_HOST", "https://presigned-url.example")
    /**
     * Its onlineStateFlow decides whether runPullSync sends pullSyncing events.
     */
    private val store: NetworkConnectivityMonitor = instance.store

    private val delayMs: Long = 1000L

    /**
     * Pull state starts at NotStarted and push state at Idle; every change to either reaches the
     * RPC dispatcher through the collectors started in startCollectors.
     */
    private val _pushState: MutableStateFlow<SyncState> =
        MutableStateFlow(SyncState.Idle)
    private val _pullState: MutableStateFlow<LoadState> =
        MutableStateFlow(LoadState.NotStarted)

    private val pushState: StateFlow<SyncState> = _pushState
    private val pullState: StateFlow<LoadState> = _pullState

    /**
     * Pause flag. pauseSync and a running forcePullSync set it; unpause and the end of
     * forcePullSync clear it. While it is true, startSync and pushSync only record a pending
     * request instead of launching a job.
     */
    private val busyMutable = MutableStateFlow(false)
    private val busy: StateFlow<Boolean> = busyMutable.asStateFlow()

    /**
     * SupervisorJob keeps a failing child, such as a pull or push job, from cancelling the
     * collectors that share this scope.
     */
    private val scope: CoroutineScope =
        CoroutineScope(
            Dispatchers.Default + SupervisorJob()
        )

    /**
     * pullMutex guards syncJob and pendingPullSync in startSync and in the runPullSync loop
     * condition, and pushSync takes it while storing loopJob. syncMutex is taken in awaitSyncJob.
     */
    private val pullMutex: Mutex = Mutex()
    private val syncMutex: Mutex = Mutex()

    /**
     * Read by isRunning; setPaused writes it, and forcePullSync sets it to true when it finishes.
     */
    private var running: Boolean = false

    /**
     * The incremental pull job currently running, or null once its loop has ended.
     */
    private var syncJob: Job? = null

    /**
     * The push job launched by pushSync; isLoopActive and pauseSync check it.
     */
    private var loopJob: Job? = null

    /**
     * When true, the pull loop runs another pass, and unpause or forcePullSync start a new pull.
     * It is set for requests arriving during a run or a pause, and after a failed attempt.
     */
    private var pendingPullSync: Boolean = false

    /**
     * Set to true when forcePullSync is called while paused, and to false when a forced pull
     * actually starts.
     */
    private var initialized: Boolean = false

    /**
     * Records an automatic push that was queued or cancelled by pauseSync. unpause relaunches the
     * push when it is set, and pushSyncWork runs another pass while it is set.
     */
    private var loopPaused: Boolean = false

    private var active: Boolean = false

    private var loopResumePending: Boolean = false

    // Push job state; the flags queue a push requested while another one runs or the syncer is paused.
    private var pendingLoop = false

    /**
     * Every pull-state write goes through here, so every transition is reported by reportPullState
     * through the collector.
     */
    private fun setPullStateValue(state: LoadState) {
        _pullState.value = state
    }

    private fun setPushStateValue(state: SyncState) {
        _pushState.value = state
    }

    // Logs the current pull state and sends it as an "initialPullSyncState" event.
    private fun reportPullState() {
        // Builds {"event":"initialPullSyncState","result":{"state":name,"msg":message}}. When
        // errorMessage is null, the msg key is left out; a state with message "timeout" yields the
        // result {"state":<name>,"msg":"timeout"}.
        val value: LoadState = pullState.value
        val tag: String = logger.tag
        if (logger.config.minSeverity <= Severity.Info) {
            logger.processLog(Severity.Info, tag, null, "Pull sync state: ${value.name}")
        }
        val dispatcher: RpcDispatcher = getRpcDispatcher()
        val payload: Map<String, String> = buildMap {
            put("state", value.name)
            val message: String? = value.errorMessage
            if (message != null) {
                put("msg", message)
            }
        }
        dispatcher.emit(buildJsonObject {
            put("event", "initialPullSyncState")
            put("result", dispatcher.json.encodeToJsonElement(payload))
        })
    }

    // Logs the current push state and sends it as a "pushSyncState" event.
    private fun reportPushState() {
        // Same payload shape as reportPullState, under the event name pushSyncState.
        val value: SyncState = pushState.value
        val tag: String = logger.tag
        if (logger.config.minSeverity <= Severity.Info) {
            logger.processLog(Severity.Info, tag, null, "Push sync state: ${value.name}")
        }
        val dispatcher: RpcDispatcher = getRpcDispatcher()
        val payload: Map<String, String> = buildMap {
            put("state", value.name)
            val message: String? = value.errorMessage
            if (message != null) {
                put("msg", message)
            }
        }
        dispatcher.emit(buildJsonObject {
            put("event", "pushSyncState")
            put("result", dispatcher.json.encodeToJsonElement(payload))
        })
    }

    /**
     * Appends two query parameters to urlBuilder. For platform P and schema version 7, the URL
     * gains ?target_device=P&migration_version=7.
     */
    private fun targetDeviceUrl(targetDevice: String, migrationVersion: String, urlBuilder: URLBuilder, it: URLBuilder) {
        urlBuilder.parameters.append("target_device", targetDevice)
        urlBuilder.parameters.append("migration_version", migrationVersion)
    }

    /**
     * This helper and the other timeout helpers below each set a request timeout of 100 000 ms
     * (100 s) for the request kind in their name.
     */
    private fun syncRequestTimeout(config: HttpTimeoutConfig) {
        config.requestTimeoutMillis = 100000L
    }

    private fun pushRequestTimeout(config: HttpTimeoutConfig) {
        config.requestTimeoutMillis = 100000L
    }

    private fun pullRequestTimeout(config: HttpTimeoutConfig) {
        config.requestTimeoutMillis = 100000L
    }

    /**
     * Labels a request body as raw bytes.
     */
    private fun octetStreamHeaders(headers: HeadersBuilder) {
        headers.append("Content-Type", "application/octet-stream")
    }

    private fun uploadTimeout(config: HttpTimeoutConfig) {
        config.requestTimeoutMillis = 100000L
    }

    private fun downloadTimeout(config: HttpTimeoutConfig) {
        config.requestTimeoutMillis = 100000L
    }

    private fun forceSyncTimeout(config: HttpTimeoutConfig) {
        config.requestTimeoutMillis = 100000L
    }

    private fun migrationTimeout(config: HttpTimeoutConfig) {
        config.requestTimeoutMillis = 100000L
    }

    private fun presignedUrlTimeout(config: HttpTimeoutConfig) {
        config.requestTimeoutMillis = 100000L
    }

    private fun snapshotTimeout(config: HttpTimeoutConfig) {
        config.requestTimeoutMillis = 100000L
    }

    private fun databaseUploadTimeout(config: HttpTimeoutConfig) {
        config.requestTimeoutMillis = 100000L
    }

    /**
     * Labels the upload body in forceSyncUpload.
     */
    private fun sqliteHeaders(headers: HeadersBuilder) {
        headers.append("Content-Type", "application/vnd.sqlite3")
    }

    private fun databaseDownloadTimeout(config: HttpTimeoutConfig) {
        config.requestTimeoutMillis = 100000L
    }

    private fun statusTimeout(config: HttpTimeoutConfig) {
        config.requestTimeoutMillis = 100000L
    }

    /**
     * With these options, fields the server adds that this client does not know are skipped when
     * decoding, and default values are written out when encoding.
     */
    private fun configureJsonOptions(b: JsonBuilder) {
        b.ignoreUnknownKeys = true
        b.encodeDefaults = true
    }

    // ---- Incremental pull ----

    /**
     * Decodes server payloads: unknown server fields are ignored rather than failing the decode.
     */
    val syncThread: Logger = Logger(CoreScope.loggerConfig(), "Core - Syncer")

    /**
     * Used to decode the incremental pull response and to encode the push body. With
     * encodeDefaults and explicitNulls both false, properties still at their defaults and null
     * properties are omitted from the pushed JSON.
     */
    val jsonConfig: Json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = false
        explicitNulls = false
    }

    /**
     * Thrown on a 409 from GET /sync; the retry loop in runPullSync treats it like any other
     * failed attempt.
     */
    class SyncConflictException(message: String) : Exception(message)

    class PullSyncFailedException(message: String) : Exception(message)

    /**
     * The return statements inside withLock exit startSync itself, because withLock is inline, and
     * the lock is released on the way out; a queued call returns without waiting. Otherwise the
     * new job is stored while the lock is held, and it is joined only after the lock is released:
     * runPullSync's loop condition takes pullMutex, so joining inside the lock would never finish.
     */
    suspend fun startSync() {
        val job: Job = pullMutex.withLock {
            val existingJob: Job? = syncJob

            if (existingJob?.isActive == true) {
                syncThread.i { "Incremental pull sync: Job already running, queueing" }
                pendingPullSync = true
                return
            }

            if (busy.value) {
                syncThread.i { "Incremental pull sync: Syncer is paused, queueing" }
                pendingPullSync = true
                return
            }

            scope.launch { runPullSync() }.also { syncJob = it }
        }

        job.join()
    }

    /**
     * Repeats pull attempts while pendingPullSync is set, doubling the backoff after each failure:
     * from 1000 ms it goes to 2000, 4000, 8000, 16000, and then 30 000 ms (capped), and a success
     * resets it to 1000.
     */
    private suspend fun runPullSync() {
        try {
            setPullStateValue(LoadState.InProgress)

            var backoffMs = INITIAL_BACKOFF_MS

            do {
                // Only a previous failure raises backoffMs above its start, so the first attempt
                // and each attempt after a success start without delay.
                if (backoffMs > INITIAL_BACKOFF_MS) {
                    delay(getRandomDelay(backoffMs))
                }

                // Cleared before the fetch, so a request that arrives while this attempt runs sets
                // it again and causes one more pass.
                pendingPullSync = false
                // A random six-digit id that ties together the log lines and error messages of one
                // attempt.
                val executionId: Long = Random.nextLong(100000L, 999999L)
                syncThread.i { "Incremental pull sync: Starting (executionId=$executionId)" }

                try {
                    if (store.onlineStateFlow.value) {
                        emitEvent("pullSyncing", true)
                    }

                    // With no stored timestamp the server is asked for changes since 0. now is
                    // read before the request and saved only after success, so changes made while
                    // the request runs fall after the saved time and are picked up by the next
                    // pull.
                    val lastTimestamp = getCoreDatabase().awaitDatabaseReady().offlineDao.lastPullSyncQuery().awaitAsOneOrNull() ?: 0L
                    val now = getCoreDatabase().nowMillis
                    syncThread.v { "Incremental pull sync: GET: ${syncServerHost}/sync?timestamp=$lastTimestamp" }

                    val response = HttpClients.basicClient.get(syncServerHost + "/sync") {
                        url.parameters.append("timestamp", lastTimestamp.toString())
                        // With no signed-in user, or a null token, the non-null assertions throw;
                        // the catch below counts that as a failed attempt, so it is retried with
                        // backoff.
                        bearerAuth(Firebase.auth.currentUser!!.getIdToken(false)!!)
                        timeout { requestTimeoutMillis = 100000L }
                    }

                    // Only a 200 is applied. A 409 becomes SyncConflictException, and any other
                    // status becomes PullSyncFailedException carrying the status code and response
                    // body.
                    when (response.status) {
                        HttpStatusCode.OK -> {
                            val syncObject = jsonConfig.decodeFromString<SyncObject>(response.bodyAsText())
                            syncThread.i { "Incremental pull sync: Received sync object (executionId=$executionId)" }
                            syncThread.v { "Incremental pull sync: " + jsonConfig.encodeToString(syncObject) }
                            // The server data is written before the timestamp is updated; if
                            // pushCards throws, the old timestamp stays and the same range is
                            // requested again.
                            pushCards(syncObject)
                            getCoreDatabase().awaitDatabaseReady().offlineDao.updatePullSync(now)
                            syncThread.v { "Incremental pull sync: setLastPullSyncTimestamp($now)" }
                            // This sets the running flag read by isRunning; it does not touch
                            // busy.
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

                    backoffMs = INITIAL_BACKOFF_MS
                } catch (e: Exception) {
                    // pauseSync cancels this job and sets pendingPullSync itself, so on
                    // cancellation the function returns without scheduling a retry. The finally
                    // blocks still send pullSyncing=false and clear syncJob.
                    if (e is CancellationException) {
                        syncThread.i { "Incremental pull sync: Cancelled" }
                        setPullStateValue(LoadState.Idle)
                        return
                    }
                    setPullStateValue(LoadState.Error(e))
                    syncThread.e { "Incremental pull sync: Error $e, stacktrace: ${e.stackTraceToString()}" }
                    // Marking the request pending makes the loop condition retry the failed
                    // attempt after the doubled backoff.
                    pendingPullSync = true
                    backoffMs = (backoffMs * 2).coerceAtMost(MAX_BACKOFF_MS)
                } finally {
                    if (store.onlineStateFlow.value) {
                        emitEvent("pullSyncing", false)
                    }
                    syncThread.i { "Incremental pull sync: Complete (executionId=$executionId)" }
                }
            } while (pullMutex.withLock {
                if (!pendingPullSync) {
                    setPullStateValue(LoadState.Idle)
                    syncJob = null
                }
                pendingPullSync
            })
        } finally {
            // Clears the shared reference only if it still points at this coroutine's own Job, so
            // a newer pull job stored meanwhile is left alone.
            if (syncJob === coroutineContext[Job]) {
                setPullStateValue(LoadState.Idle)
                syncJob = null
            }
        }
    }

    // ---- Log report and test decks ----

    private val logForwardUrl: String = CoreEnv.getEnv("LOG_FORWARD_URL", "https://log-forward.example/log")

    /**
     * Posts the report as plain text with the user id as the bearer token and a 30 s timeout. A
     * non-2xx status becomes LogServerError, an AppError passes through unchanged, an
     * IllegalArgumentException becomes InvalidTargetDeviceError, and any other exception becomes
     * LogNetworkError.
     */
    suspend fun sendUserReport(report: String): Result<Unit> {
        return try {
            val user_id = getInstance().accountManager.getUserId()
            // trimIndent strips any indent common to the report's lines and drops the final blank
            // line, so one of the two trailing newlines remains.
            val log = "User Report: $report\n\n".trimIndent()
            val r = HttpClients.basicClient.post(logForwardUrl) {
                contentType(ContentType.Text.Plain)
                bearerAuth(user_id)
                setBody(log)
                timeout { requestTimeoutMillis = 30_000 }
            }

            if (r.status.isSuccess())
                Result.success(Unit)
            else
                Result.failure(AppError.LogError.LogServerError("Server returned status: ${r.status}"))
        } catch (e: AppError) {
            Result.failure(e)
        } catch (e: IllegalArgumentException) {
            Result.failure(AppError.LogError.InvalidTargetDeviceError)
        } catch (e: Exception) {
            Result.failure(AppError.LogError.LogNetworkError)
        }
    }

    /**
     * Creates the test deck with a fixed value as the card's second field.
     */
    suspend fun uploadTestDeck() {
        uploadTestDeckFor("Qmee8jh5cauFrZEiXRfJB17yYzv2YpgyyLHBNy4cV6zPxL")
    }

    /**
     * Creates the deck "TestDeck" and a card type with a text field and an image field, then saves
     * one card whose fields are "日本語" and test_meaning. The !! assertions throw if either id comes
     * back null.
     */
    suspend fun uploadTestDeckFor(test_meaning: String) {
        val coreScheduler = getReviewScheduler2()

        val deckID = coreScheduler.prepareInfo(DeckInfo(name = "TestDeck", icon = "", lang = "ja"))
        val cardTypeId = getPageRepository().pageIdOf(CardTypeInfo(null, "ja", "TestCardType", listOf(FieldInfo("testWord", FieldType.TEXT, "left"), FieldInfo("testImage", FieldType.IMAGE, "center")), listOf(0), listOf(0, 1), listOf(0)))

        getCardManager().saveCard(CardInfo(
            deckId = deckID!!,
            typeId = cardTypeId!!,
            fields = listOf("日本語", test_meaning),
        ))
    }

    /**
     * Returns at once. Outside the server environment, it launches a push that first waits a
     * random number of seconds taken from range, converted to milliseconds.
     */
    fun launch_sync(use_account: Boolean) {

        // Background syncing is skipped when running server-side
        if (CoreEnv.getEnv("EXECUTION_ENV", "").lowercase() == "server") return

        scope.launch {
            // Random delay in seconds before the sync starts
            val syncDelay = range.random().toDuration(DurationUnit.SECONDS).inWholeMilliseconds
            delay(syncDelay)
            pushSync(use_account)
        }
    }

    /**
     * Only builds the SyncObject of rows changed since the last pull timestamp (0 when none is
     * stored); nothing is sent.
     */
    suspend fun runSyncCycle() = run {
        val database = getCoreDatabase().awaitDatabaseReady()

        syncAll(database.offlineDao.lastPullSyncQuery().awaitAsOneOrNull() ?: 0L)
    }

    class PullFailedException(message: String) : Exception(message)

    /**
     * Thrown by pushSyncWork when the server rejects a push.
     */
    class PushFailedException(message: String) : Exception(message)

    // ---- Database backup ----

    class SyncExceptionForDownloadFailure(message: String) : Exception(message)
    /**
     * Thrown by uploadDatabaseBackup when the backup URL or the upload itself does not return a
     * 2xx status.
     */
    class SyncFailedException(message: String) : Exception(message)

    // Asks the backend for an upload location, then uploads the compressed database there.
    suspend fun uploadDatabaseBackup() {
        val platform = Platform.getPlatformName()
        /**
         * The schema version, rendered as a plain integer string, is sent as migration_version.
         */
        val databaseVersion = Database.Schema.version.toInt().toString()
        val backupResponse = HttpClients.jsonDefaultClient.get(forceSyncHost + "/db-backup-url") {
            bearerAuth(getInstance().accountManager.getUserId())
            // The URL builder is passed in both parameter positions; only the first receives the
            // appended parameters.
            url { targetDeviceUrl(platform, databaseVersion, this, this) }
            timeout { statusTimeout(this) }
        }
        if (!backupResponse.status.isSuccess()) {
            throw SyncFailedException("Failed to get backup url, response: ${backupResponse.status.value}, cause: ${backupResponse.bodyAsText()}")
        }
        /**
         * The response body is the URL that the backup is then PUT to.
         */
        val backupName = backupResponse.body<String>()
        /**
         * closeFiles must return the database bytes (!! throws on null), which are gzip-compressed
         * before upload.
         */
        val uploadFile = getCoreDatabase().closeFiles()!!.compress(CompressionMethod.GZIP)
        /**
         * This PUT carries no bearer token; only the returned URL addresses the destination.
         */
        val uploadResponse = HttpClients.jsonDefaultClient.put(backupName) {
            setBody(uploadFile)
            headers { append(HttpHeaders.ContentType, ContentType.Application.OctetStream.toString()) }
            timeout { uploadTimeout(this) }
        }
        if (!uploadResponse.status.isSuccess()) {
            throw SyncFailedException("Failed to upload backup, response: ${uploadResponse.status.value}")
        }
    }

    /**
     * Asks forceSyncHost to back up the user's server-side database, through debugLoggingClient
     * with the upload timeout; the response is not read.
     */
    suspend fun uploadServerBackup() {
        HttpClients.debugLoggingClient.get(forceSyncHost + "/db-server-backup") {
            timeout { uploadTimeout(this) }
            bearerAuth(getInstance().accountManager.getUserId())
        }
    }

    /**
     * Despite its name, this sets only the running flag reported by isRunning. Pausing the jobs is
     * done by pauseSync and busy.
     */
    fun setPaused(value: Boolean) {
        running = value
    }

    // ---- Marking uploaded rows in batches ----

    class SyncRequestException(message: String) : Exception(message)
    class SyncFailureException(message: String) : Exception(message)

    /**
     * Hands the ids of each kind of batch item to its DAO, in chunks of 100.
     */
    suspend fun uploadBatch(batch: SyncObject) {
        /**
         * windowed(100, 100, true) yields non-overlapping chunks and keeps the partial last one:
         * 250 ids become 100, 100 and 50, and an empty list makes no DAO call.
         */
        val chunkSize = 100

        /**
         * Each section goes to its own DAO method: deck ids to wordDao, lesson ids to mediaDao,
         * word history ids to wordHistoryDao, and review ids to materialDao.
         */
        for (chunk in batch.decks.map { it.id }.windowed(chunkSize, chunkSize, true)) {
            getCoreDatabase().awaitDatabaseReady().wordDao.markIdsSynced(chunk)
        }
        for (chunk in batch.lessons.map { it.id }.windowed(chunkSize, chunkSize, true)) {
            getCoreDatabase().awaitDatabaseReady().mediaDao.clearServerMod(chunk)
        }
        for (chunk in batch.wordHistory.map { it.id }.windowed(chunkSize, chunkSize, true)) {
            getCoreDatabase().awaitDatabaseReady().wordHistoryDao.markAsSynced(chunk)
        }
        for (chunk in batch.reviews.map { it.id }.windowed(chunkSize, chunkSize, true)) {
            getCoreDatabase().awaitDatabaseReady().materialDao.markIdsUploaded(chunk)
        }
    }

    // ---- Learning material ----

    suspend fun fetchMaterialMeta(): Result<Unit> {
        // Syncing is skipped when running on the server
        val mode = CoreEnv.getEnv("EXECUTION_ENV", "").lowercase()
        // In the server environment it reports success without making any request.
        if (mode == "server") return Result.success(Unit)

        val url = "$syncServerHost/learning-material-meta-information"
        val client = HttpClients.jsonDefaultClient
        val builder = HttpRequestBuilder()
        builder.url(url)
        val user = Firebase.auth.currentUser!!
        val token: String = user.getIdToken(false)!!
        builder.bearerAuth(token)
        builder.timeout { syncRequestTimeout(this) }
        builder.method = HttpMethod.Get
        // The request is built by hand and executed through an HttpStatement on jsonDefaultClient.
        val result = HttpStatement(builder, client).execute()

        if (!result.status.isSuccess()) {
            val causeType = try { typeOf<String>() } catch (e: Throwable) { null }
            // The error body is read as a String only to go into the failure message.
            val cause = result.call.bodyNullable(TypeInfo(String::class, causeType)) as String
            // Only a non-2xx status becomes a Result.failure; network, decoding and pushCards
            // errors propagate as exceptions.
            return Result.failure(SyncFailureException("Failed to pull learning material meta info, response: ${result.status.value}, cause: $cause"))
        }

        val raw: String = result.bodyAsText()
        val payload: SyncObject = json.decodeFromString(SyncObject.serializer(), raw)
        val verboseTag = logger.tag
        if (logger.config.minSeverity <= Severity.Verbose) {
            logger.processLog(Severity.Verbose, verboseTag, null, "Received learning material sync object: ${json.encodeToString(SyncObject.serializer(), payload)}")
        }
        val infoTag = logger.tag
        if (logger.config.minSeverity <= Severity.Info) {
            logger.processLog(Severity.Info, infoTag, null, "received learning material sync object")
        }

        // The payload is applied at once; pushCards skips it if isEmptyReview reports it empty.
        pushCards(payload)
        return Result.success(Unit)
    }

    /**
     * Fetches one learning material's changes since timestamp and returns them without applying
     * them; pullLearningMaterials does the applying. In the server environment it returns an empty
     * SyncObject.
     */
    suspend fun pullLearningMaterial(materialId: Long, timestamp: Long): SyncObject {
        // Syncing is skipped when running on the server
        val mode = CoreEnv.getEnv("EXECUTION_ENV", "").lowercase()
        if (mode == "server") return SyncObject()

        val url = "$syncServerHost/learning-material/$materialId?timestamp=$timestamp"
        val client = HttpClients.jsonDefaultClient
        val builder = HttpRequestBuilder()
        builder.url(url)
        val user = Firebase.auth.currentUser!!
        val token: String = user.getIdToken(false)!!
        builder.bearerAuth(token)
        builder.timeout { pullRequestTimeout(this) }
        builder.method = HttpMethod.Get
        val result = HttpStatement(builder, client).execute()

        if (!result.status.isSuccess()) {
            val causeType = try { typeOf<String>() } catch (e: Throwable) { null }
            val cause = result.call.bodyNullable(TypeInfo(String::class, causeType)) as String
            // Unlike fetchMaterialMeta, a non-2xx status throws instead of returning a failure.
            throw SyncFailureException("Failed to pull learning material, response: ${result.status.value}, cause: $cause")
        }

        val raw: String = result.bodyAsText()
        val payload: SyncObject = json.decodeFromString(SyncObject.serializer(), raw)
        val verboseTag = logger.tag
        if (logger.config.minSeverity <= Severity.Verbose) {
            logger.processLog(Severity.Verbose, verboseTag, null, "Received course sync object: ${json.encodeToString(SyncObject.serializer(), payload)}")
        }
        val infoTag = logger.tag
        if (logger.config.minSeverity <= Severity.Info) {
            logger.processLog(Severity.Info, infoTag, null, "received course sync object")
        }

        return payload
    }

    /**
     * Builds the full local upload snapshot and reports true unless isEmptyReview finds nothing to
     * push.
     */
    suspend fun isSyncNeeded(): Boolean {
        val snapshot = fetchSnapshot()
        return !snapshot.isEmptyReview()
    }

    suspend fun awaitPullSync() {
        val waitTag = logger.tag
        if (logger.config.minSeverity <= Severity.Info) {
            logger.processLog(Severity.Info, waitTag, null, "Waiting for pull sync to complete")
        }
        // Waits until no pull is in progress, then for a running incremental pull job to finish.
        pullState.first { it != LoadState.InProgress }
        // syncJob is read without a lock; if no incremental pull job is stored, this returns right
        // after the state check.
        syncJob?.join()
        val doneTag = logger.tag
        if (logger.config.minSeverity <= Severity.Info) {
            logger.processLog(Severity.Info, doneTag, null, "Finished waiting for pull sync")
        }
    }

    // ---- Force pull and upload ----

    class SyncStateException(message: String) : Exception(message)

    suspend fun forcePullSync() {
        val isBusy = busy.value
        // While busy (paused), nothing is downloaded. The call only sets initialized
        // and returns, leaving the pull state and busy flag untouched.
        if (isBusy) {
            this.initialized = true
            return
        }
        try {
            // Cleared at the start, so only requests arriving during this download set it again;
            // the finally block replays those through startSync.
            this.pendingPullSync = false
            initialized = false
            setPullStateValue(LoadState.InProgress)
            logger.i { "Force pull sync: Starting" }
            // Raising busy makes startSync and pushSync queue their work while the database is
            // being replaced.
            busyMutable.value = true
            // Taken before the download and stored as the last pull timestamp after import, so the
            // next incremental pull asks for changes made since the download began.
            val syncStartedAt = getCoreDatabase().nowMillis
            val downloadUrl = this.getForceDownloadUrl()
            val client = HttpClients.basicClient

            val body = client.get(downloadUrl) {
                header("Accept-Encoding", "gzip")
                timeout {
                    databaseDownloadTimeout(this)
                }
            }

            // Only an exact 200 is accepted; any other status, including other 2xx codes, throws
            // with the response text.
            if (body.status.value == 200) {
                val payload = body.body<ByteArray>()
                if (payload.isEmpty()) throw SyncException("Downloaded database is empty")

                // The body is gzip-uncompressed before importDatabase receives it, matching the
                // gzip compression used by forceSyncUpload.
                val decompressed = payload.uncompress(CompressionMethod.GZIP)
                getCoreDatabase().importDatabase(decompressed)
            } else {
                // Grab the response as text
                val cause = body.body<String>()

                throw SyncException("Failed to download database, response: ${body.status.value}, cause: $cause")
            }

            logger.v { "forcePullSync: localSyncQueries.setLastPullSyncTimestamp($syncStartedAt)" }
            val database = getCoreDatabase().awaitDatabaseReady()
            // Update the timestamp
            database.offlineDao.updatePullSync(syncStartedAt)
        } catch (e: Throwable) {
            // The error is logged at Info level and rethrown, so the caller still sees the failure
            // after the finally block runs.
            logger.i { "Force pull sync: Error $e, stacktrace: ${e.stackTraceToString()}" }
            throw e
        } finally {
            // Runs on success and on failure: it sets running, returns pull state to Idle, clears
            // busy, and starts any pull queued during the download. startSync waits for that
            // incremental pull to finish.
            running = true
            setPullStateValue(LoadState.Idle)
            logger.i { "Force pull sync: Complete" }
            busyMutable.value = false
            if (pendingPullSync) {
                pendingPullSync = false
                this.startSync()
            }
        }
    }

    /**
     * Fetches an upload URL from forceSyncHost with the user id as the bearer token, then PUTs the
     * gzip-compressed database bytes to it. A non-2xx status at either step throws SyncException.
     */
    suspend fun forceSyncUpload() {
        logger.w {
            "This can override your database completely! Only use for testing and if you know what you are doing!"
        }
        getCoreDatabase().nowMillis
        val client = HttpClients.basicClient
        val url = "${this.forceSyncHost}/db-force-sync-upload-url"
        // Build the request to get upload url
        val body = client.get(url) {
            val userId = getInstance().accountManager.getUserId()
            bearerAuth(userId)
            timeout {
                presignedUrlTimeout(this)
            }
        }
        if (!body.status.isSuccess()) {
            throw SyncException("Failed to get upload url, response: ${body.status.value}, cause: ${body.bodyAsText()}")
        }
        val uploadUrl = body.body<String>()

        // Get backup
        val backupResult = getCoreDatabase().closeFiles()!!
        // The backup is GZIP-compressed before upload; the download path uncompresses with the same
        // GZIP method before import.
        val deflated = backupResult.compress(CompressionMethod.GZIP)
        // Build the request to upload the file
        val uploadResponse = HttpClients.basicClient.request(uploadUrl) {
            setBody(deflated)
            headers {
                sqliteHeaders(this)
            }
            timeout {
                databaseUploadTimeout(this)
            }
            // Setting method to Put inside the request builder makes this generic request a PUT.
            method = HttpMethod.Put
        }
        if (!uploadResponse.status.isSuccess()) {
            throw SyncException("Failed to upload database, response: ${uploadResponse.status.value}")
        }
    }

    /**
     * Returns the body of an exact 200 response as the download URL; any other status throws with
     * the response text.
     */
    suspend fun getForceDownloadUrl(): String {
        val client = HttpClients.basicClient
        val url = "${this.forceSyncHost}/db-force-sync-download-url"
        val body = client.get(url) {
            val localToken = getInstance().accountManager.getUserId()
            bearerAuth(localToken)
            timeout {
                forceSyncTimeout(this)
            }
        }

        // Grab the download url as text
        if (body.status.value == 200) return body.body<String>() else {
            // Grab the response as text
            val localCause = body.body<String>()

            throw SyncException("Failed to get download url, response: ${body.status.value}, cause: $localCause")
        }
    }

    fun getLocalSyncStore(): NetworkConnectivityMonitor {
        return store
    }

    // ---- Changes since a time ----

    suspend fun syncAll(since: Long): SyncObject {
        // Each source is asked for its rows changed after since, one after another.
        val cards = getReviewScheduler2().listCards(since)
        val pages = getPageRepository().fetchPagesFor(since)
        val decks = fetchCards(since)
        val cardWordRelations = getCardWordRelationMgr().getCardWordRelations(since)
        val cardDays = getSrsRepository().fetchCardsByDay(since)
        val cardItems = getCardManager().fetchCardItemsForTime(since)
        val cardUpdates = getInstance().cardUpdater.loadCardUpdates(since)
        val info = getInfoStore().loadSession(since)
        val settings = getPreferenceStore().fetchEntriesFor(since)
        val dictionary = fetchFeeds(since)
        val media = fetchItems(since)
        val reviews = getReviewRepository().getReviewHistoryChangedAfter(since)
        val stats = fetchWordHistory(since)

        // The arguments are positional, so their order must match SyncObject's constructor;
        // fetchSnapshot passes the corresponding sources by name (decks, cardTypes, cards,
        // cardWordRelations, vacations, reviews, words, config, keyValue, learningMaterials,
        // lessons, reviewHistory, wordHistory).
        return SyncObject(
            cards, pages, decks, cardWordRelations, cardDays, cardItems,
            cardUpdates, info, settings, dictionary, media, reviews, stats
        )
    }

    /**
     * Learning materials changed after since, each wrapped with false as the second constructor
     * argument; fetchAllFeeds does the same for the DAO's to-upload set.
     */
    suspend fun fetchFeeds(since: Long): List<SyncObject.SerializableLearningMaterial> {
        val db = getCoreDatabase().awaitDatabaseReady()
        val feeds = db.dictionaryDao.getLearningMaterialsChangedAfter(since).awaitAsList()

        return feeds.map { dictItem ->
            SyncObject.SerializableLearningMaterial(dictItem, false)
        }
    }

    suspend fun fetchAllFeeds(): List<SyncObject.SerializableLearningMaterial> {
        val db = getCoreDatabase().awaitDatabaseReady()
        val feeds = db.dictionaryDao.getLearningMaterialsToUpload().awaitAsList()

        return feeds.map { dictItem ->
            SyncObject.SerializableLearningMaterial(dictItem, false)
        }
    }

    /**
     * Lessons changed after since, and in fetchAllItems the DAO's to-upload set, wrapped the same
     * way.
     */
    suspend fun fetchItems(since: Long): List<SyncObject.SerializableLesson> {
        val db = getCoreDatabase().awaitDatabaseReady()
        val singles = db.mediaDao.getLessonsChangedAfter(since).awaitAsList()

        return singles.map {
            SyncObject.SerializableLesson(it, false)
        }
    }

    suspend fun fetchAllItems(): List<SyncObject.SerializableLesson> {
        val db = getCoreDatabase().awaitDatabaseReady()
        val singles = db.mediaDao.getLessonsToUpload().awaitAsList()

        return singles.map {
            SyncObject.SerializableLesson(it, false)
        }
    }

    // Cards and word history, as fetchFeeds/fetchItems do for learning materials and lessons.
    suspend fun fetchCards(since: Long): List<SerializableCard> =
        getCoreDatabase().awaitDatabaseReady().lessonDao.getCardsByDeck(since).awaitAsList().map { SerializableCard(it, false) }

    suspend fun fetchAllCards(): List<SerializableCard> =
        getCoreDatabase().awaitDatabaseReady().lessonDao.getCardsToUpload().awaitAsList().map { SerializableCard(it, false) }

    suspend fun fetchWordHistory(since: Long): List<SerializableWordHistory> =
        getCoreDatabase().awaitDatabaseReady().wordHistoryDao.getWordHistoryChangedAfter(since).awaitAsList().map { it.toSerializable() }

    suspend fun fetchAllWordHistory(): List<SerializableWordHistory> =
        getCoreDatabase().awaitDatabaseReady().wordHistoryDao.getWordHistoryToUpload().awaitAsList().map { it.toSerializable() }

    /**
     * Copies the row into the serializable type, field for field in constructor order.
     */
    private fun WordHistory.toSerializable() =
        SerializableWordHistory(id, dictForm, secondary, partOfSpeech, language, mod, serverMod, del, day, knownStatus, prevKnownStatus, origin)

    fun getAccountName(): String = getInstance().accountManager.getUserProperty("displayName")

    // ---- Push snapshot, pause ----

    fun isRunning() = running

    fun isLoopActive(): Boolean {
        val job = loopJob
        return job?.isActive == true
    }

    /**
     * Unlike syncAll there is no time bound: each source is asked for its whole pending set, and
     * the named arguments decide which section each list fills.
     */
    suspend fun fetchSnapshot(): SyncObject {
        // Fetch all data
        val cardTypesToUpdate = getReviewScheduler2().loadAllCards()
        val pagesToUpdate = getPageRepository().fetchNewPages()
        val cardsToUpdate = fetchAllCards()
        val cardWordsToUpdate = getCardWordRelationMgr().getAllCardWordRelations()
        val revLog = getSrsRepository().fetchCardsList()
        val unsyncedCardsToUpdate = getCardManager().fetchAllCardItems()
        val syncsToUpdate = getInstance().cardUpdater.loadWordsToUpload()
        val keyValuesToUpdate = getPreferenceStore().fetchAllEntries()
        val localFeeds = fetchAllFeeds()
        val localItems = fetchAllItems()
        val reviews = getReviewRepository().getReviewHistoryToUpload()
        val configToUpdate = fetchAllWordHistory()
        // config is always null in a local snapshot.
        val localState = SyncObject(
            decks = cardTypesToUpdate,
            cardTypes = pagesToUpdate,
            cards = cardsToUpdate,
            cardWordRelations = cardWordsToUpdate,
            vacations = revLog,
            reviews = unsyncedCardsToUpdate,
            words = syncsToUpdate,
            config = null,
            keyValue = keyValuesToUpdate,
            learningMaterials = localFeeds,
            lessons = localItems,
            reviewHistory = reviews,
            wordHistory = configToUpdate,
        )
        return localState
    }

    /**
     * Not suspending: it cancels the jobs without waiting for them. A cancelled pull is marked
     * pending, and a cancelled push sets loopPaused, or active when loopResumePending was set, so
     * that unpause can restart the work. Both states drop back to Idle.
     */
    fun pauseSync() {
        val log = logger
        val tag = log.tag
        val severity = Severity.Info
        if (log.config.minSeverity <= severity) {
            log.processLog(severity, tag, null, "Pausing syncer")
        }
        busyMutable.value = true
        val pull = syncJob
        if (pull != null && pull.isActive) {
            pull.cancel()
            pendingPullSync = true
            setPullStateValue(LoadState.Idle)
        }
        val loopJobLocal = loopJob
        if (loopJobLocal != null && loopJobLocal.isActive) {
            loopJobLocal.cancel()
            if (loopResumePending) {
                active = true
                loopResumePending = false
            } else {
                loopPaused = true
            }
            setPushStateValue(SyncState.Idle)
        }
    }

    // Inserts a sample deck, a sample card type and two cards that use both.
    fun addTestData() {
        // Runs in GlobalScope, outside this class's scope, so pauseSync does not cancel it.
        GlobalScope.launch {
            val deckId = getReviewScheduler2().prepareInfo(DeckInfo(name = "test2", icon = "", lang = "ja"))
            val cardTypeId = getPageRepository().pageIdOf(
                CardTypeInfo(
                    null, "ja", "testCardType2",
                    listOf(FieldInfo("testField", FieldType.TEXT, "left")),
                    listOf(1), listOf(1), listOf(1),
                )
            )
            // 1 until 3 covers i = 1 and 2, so two identical cards are saved.
            for (i in 1 until 3) {
                getCardManager().saveCard(
                    CardInfo(deckId = deckId!!, typeId = cardTypeId!!, fields = listOf("test1", "test2"))
                )
            }
            val log = logger
            val tag = log.tag
            val severity = Severity.Info
            if (log.config.minSeverity <= severity) {
                log.processLog(severity, tag, null, "Added Test data")
            }
        }
    }

    // ---- Launch, apply pulled data, unpause, delete ----

    fun launchSync() {
        // Fire-and-forget: a non-forced pullSync that, with no stored pull timestamp, still does a
        // full download.
        scope.launch {
            pullSync()
        }
    }

    suspend fun pushCards(cards: SyncObject) {
        getCoreDatabase().nowMillis
        // A payload that isEmptyReview reports as empty is skipped entirely, including the
        // deletion check.
        if (cards.isEmptyReview()) {
            return
        }
        NonBrowserSyncer.syncAll(cards, getCardManager(), getCardWordRelationMgr(), getInstance().cardUpdater, getCoreDatabase())
        applyOtherSections(cards)
        val startCollection = getCoreDatabase().awaitDatabaseReady()
        startCollection.transaction {
            // After the pulled rows are written, each pulled card is checked against its local del
            // value inside one transaction.
            syncCardDeletions(cards.cards)
        }
    }

    /**
     * The sections NonBrowserSyncer does not write, each through its manager's upsert (each keeps
     * the newer row), in one transaction.
     */
    private suspend fun applyOtherSections(sync: SyncObject) {
        // All sections are written in one transaction; config is applied only when the payload
        // carries one.
        val db = getCoreDatabase().awaitDatabaseReady()
        db.transaction {
            sync.decks.forEach { getReviewScheduler2().saveReview(it) }
            sync.cardTypes.forEach { getPageRepository().insertPage(it) }
            sync.vacations.forEach { getSrsRepository().syncQueryWords(it) }
            sync.reviews.forEach { getCardManager().syncStudyStats(it) }
            sync.keyValue.forEach { getPreferenceStore().applyChange(it) }
            sync.config?.let { getInfoStore().updateSession(it) }
            sync.reviewHistory.forEach { getReviewRepository().addReviewHistory(it) }
            sync.learningMaterials.forEach {
                db.dictionaryDao.upsertIfNewer(
                    it.id, it.mod, it.serverMod, it.seedMod, it.seedDel, it.lang, it.type, it.pos, it.name,
                    it.totalLessons, it.totalCards, it.totalTrialLessons, it.totalTrialCards, it.description,
                    it.prerequisite, it.madeByRendalia, it.iconSvg, it.iconBackgroundColor, it.studyName,
                    it.excludeWordStats, it.del,
                )
            }
            sync.wordHistory.forEach {
                db.wordHistoryDao.insertWord(
                    it.id, it.dictForm, it.secondary, it.partOfSpeech, it.language, it.mod, it.serverMod,
                    it.del, it.day, it.knownStatus, it.prevKnownStatus, it.origin,
                )
            }
        }
    }

    /**
     * Cancels the active incremental pull job under syncMutex, then joins it outside the lock.
     * Afterwards it clears syncJob and sets pull state to Idle only if no different, still-active
     * job has been stored meanwhile.
     */
    suspend fun awaitSyncJob() {
        var previousJob: Job?
        syncMutex.withLock {
            previousJob = syncJob?.takeIf { j -> j.isActive }
            previousJob?.cancel()
        }
        previousJob?.join()
        syncMutex.withLock {
            val currentJob = syncJob
            if (currentJob === previousJob || currentJob == null || !currentJob.isActive) {
                syncJob = null
                setPullStateValue(LoadState.Idle)
            }
        }
    }

    /**
     * Clears busy and replays queued work. A pending pull goes through pullSync, which may choose
     * a full download. A queued push runs with auto = !pendingLoop: a manual request queued via
     * pendingLoop runs with auto=false, and a push queued only through loopPaused runs with
     * auto=true.
     */
    fun unpause() {
        logger.i { "Unpausing syncer" }
        busyMutable.value = false
        if (pendingPullSync) {
            logger.i { "Launching pending pull sync after unpause" }
            scope.launch {
                pullSync()
            }
        }
        if (pendingLoop || loopPaused) {
            logger.i { "Launching pending push sync after unpause" }
            scope.launch {
                pushSync(!pendingLoop)
            }
        }
    }

    suspend fun deleteServerDatabase() {
        logger.w {
            "This will delete your database on the server completely! Only use for testing and if you know what you are doing!"
        }
        val client = HttpClients.basicClient
        // Despite its name, getUserId holds forceSyncHost here.
        val getUserId = forceSyncHost

        // The server hands out the URL that the database is then deleted through.
        val deleteUrl = client.get("$getUserId/db-force-sync-delete-url") {
            bearerAuth(getInstance().accountManager.getUserId())
            timeout { }
        }.body<String>()
        HttpClients.basicClient.delete(deleteUrl) {
            timeout { }
        }
    }

    suspend fun syncCardDeletions(cards: List<SerializableCard>) {
        // Cards are handled in ascending id order. The check reads the local row's del value, not
        // the pulled card's.
        val sortedCards = cards.sortedBy(SerializableCard::id)

        logger.v { "sortedCards: $sortedCards" }

        for (card in sortedCards) {
            val dbLocal = getCoreDatabase().awaitDatabaseReady()
            val delStatusInLocalDB = dbLocal.lessonDao.queryCardsWithDefault(card.id).awaitAsOneOrNull()

            // A card with no local row counts as del = 0 and is left unchanged; for example, local
            // del = 1 for id 5 marks card 5 deleted at the current time.
            val deletedCardsFromUndo = if (delStatusInLocalDB != null) { delStatusInLocalDB.del } else { 0L }

            println("delStatusInLocalDB: ${deletedCardsFromUndo}, card.id: ${card.id}")

            if (deletedCardsFromUndo > 0L) {
                println("card $card was deleted by the user")
                val db = getCoreDatabase().awaitDatabaseReady()
                db.lessonDao.markCardDeleted(getCoreDatabase().nowMillis, card.id)
            }
        }
    }

    // ---- Collectors, course pulls, pull/push entry points ----

    /** Emitted by requestSync: each asks for an automatic push. */
    private val syncRequestFlow = MutableSharedFlow<Boolean>(extraBufferCapacity = 1)

    /** Emitted by requestReload: each asks for a reload (a pull). */
    private val reloadRequestFlow = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    /**
     * Exposes the flow that startCollectors collects with SyncEmitter.
     */
    fun syncRequests(): MutableSharedFlow<Boolean> = syncRequestFlow

    fun reloadRequests(): MutableSharedFlow<Unit> = reloadRequestFlow

    /** Asks for an automatic push of local changes; returns at once. */
    fun requestSync() {
        // tryEmit does not suspend. With one extra buffer slot, a request made while the collector
        // is busy is kept, but another request made while that slot is still full is dropped
        // (tryEmit returns false).
        syncRequestFlow.tryEmit(true)
    }

    /** Asks for a reload (an incremental or, with nothing pulled yet, a full pull); returns at once. */
    fun requestReload() {
        // Same buffering as requestSync: at most one reload waits while the collector is busy.
        reloadRequestFlow.tryEmit(Unit)
    }

    /**
     * A non-forced pull: incremental when a pull timestamp is stored, a full download otherwise.
     */
    suspend fun reload() {
        pullSync(false)
    }

    /**
     * Starts collecting the reload and sync request flows.
     */
    private fun startCollectors() {
        // Each collector runs in this class's scope for the life of the object; pauseSync does not
        // stop them.
        scope.launch { reloadRequests().collect(ReloadCollector(this@Syncer)) }
        scope.launch { syncRequests().collect(SyncEmitter(this@Syncer)) }
        // Each pull and push state the screens observe goes out as an event.
        scope.launch { pullState.collect { reportPullState() } }
        scope.launch { pushState.collect { reportPushState() } }
    }

    /**
     * Fetches every pair of ids in learningWordIDs in parallel, stores the results and syncs cards that have been replaced.
     */
    suspend fun pullLearningMaterials(learningWordIDs: List<Pair<Long, Long>>): Result<Unit> {
        // One async fetch per pair, with first as the material id and second as the timestamp
        // passed to pullLearningMaterial.
        val pullJobs: List<Deferred<SyncObject>> =
            learningWordIDs.map { LM -> val wordId = LM.first; val collection = LM.second; async { pullLearningMaterial(wordId, collection) } }

        // awaitAll throws the first failure before anything is applied; otherwise the results are
        // applied one after another, in input order.
        pullJobs.awaitAll().forEach { cardsObject ->
            pushCards(cardsObject)
            // pushCards already ran the deletion check on all cards; cards with replacementCardId
            // > 0 get it once more here.
            val cardDeletions = cardsObject.cards.filter { it.replacementCardId > 0 }
            if (cardDeletions.isNotEmpty()) {
                syncCardDeletions(cardDeletions)
            }
        }

        logger.v { "pullLearningMaterial: Sync into database complete" }
        return Result.success(Unit)
    }

    /**
     * Runs a full pull when forced or when no pull has been recorded yet, otherwise an incremental pull.
     */
    suspend fun pullSync(force: Boolean = false) {
        if (CoreEnv.getEnv("EXECUTION_ENV", "").lowercase() == "server") return

        logger.i { "Pull sync: (force=$force)" }

        val lastPullSyncTimestamp: Long? =
            getCoreDatabase().awaitDatabaseReady().offlineDao.lastPullSyncQuery().awaitAsOneOrNull()

        logger.i { "Pull sync: lastPullSyncTimestamp=$lastPullSyncTimestamp" }
        getCoreDatabase().nowMillis

        // A forced call, a missing timestamp or a stored 0 triggers a full download; a stored
        // value such as 1 234 567 triggers an incremental pull.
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
        // A push requested while one runs or while paused is only recorded: automatic requests set
        // loopPaused, manual ones set pendingLoop. The running loop picks these up after its pass,
        // or unpause does.
        if (CoreEnv.getEnv("EXECUTION_ENV", "").lowercase() == "server") return

        if (loopJob?.isActive == true) {
            logger.i { "Push sync: Job already running, queueing" }
            if (auto) {
                loopPaused = true
            } else {
                pendingLoop = true
            }
            return
        }

        if (busy.value) {
            logger.i { "Push sync: Syncer is paused, queueing" }
            if (auto) {
                loopPaused = true
            } else {
                pendingLoop = true
            }
            return
        }

        // The job is stored under pullMutex, then joined, so the caller waits for the push loop to
        // end.
        val job = scope.launch { pushSyncWork(auto) }
        pullMutex.withLock { loopJob = job }
        loopJob?.join()
    }

    /**
     * Returns push state to Idle, for example after an Error.
     */
    fun resetStatus() {
        setPushStateValue(SyncState.Idle)
    }

    // ---- Push (missing from the pieces: written from fetchSnapshot, markPushed and the pull) ----

    /**
     * Sends every row waiting for upload (serverMod = -1) to the sync server as one SyncObject and
     * marks them uploaded; repeats while pushes were queued meanwhile. A failure leaves the rows
     * waiting and the push state at Error.
     */
    private suspend fun pushSyncWork(auto: Boolean) {
        try {
            do {
                // Both flags are cleared at the start of each pass, so only requests made during
                // this pass cause another one.
                pendingLoop = false
                loopPaused = false
                setPushStateValue(SyncState.InProgress)
                val snapshot = fetchSnapshot()
                // An empty snapshot sends nothing and just returns the state to Idle.
                if (!snapshot.isEmptyReview()) {
                    // Read before the POST and stored as the push time only after the server
                    // accepts the snapshot and the rows are marked.
                    val now = getCoreDatabase().nowMillis
                    val response = HttpClients.basicClient.post(syncServerHost + "/sync") {
                        bearerAuth(Firebase.auth.currentUser!!.getIdToken(false)!!)
                        contentType(ContentType.Application.Json)
                        setBody(jsonConfig.encodeToString(snapshot))
                        timeout { pushRequestTimeout(this) }
                    }
                    if (!response.status.isSuccess()) {
                        throw PushFailedException("Failed push-sync (auto=$auto): ${response.status.value} \u2013 ${response.bodyAsText()}")
                    }
                    // markPushed(snapshot) supplies the transaction body that marks exactly the
                    // rows that were sent; it runs only after a 2xx response.
                    getCoreDatabase().awaitDatabaseReady().transaction(body = markPushed(snapshot))
                    getCoreDatabase().awaitDatabaseReady().offlineDao.updatePushSync(now)
                }
                setPushStateValue(SyncState.Idle)
            } while (pendingLoop || loopPaused)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.e { "Push sync: Error $e, stacktrace: ${e.stackTraceToString()}" }
            // Any other failure stops the loop with push state Error; the rows stay unmarked and
            // go out with the next push.
            setPushStateValue(SyncState.Error(e))
        }
    }

    /**
     * Sends {"event":event,"result":value}, for example pullSyncing with true at the start of a
     * pull attempt and false at its end.
     */
    private fun emitEvent(event: String, value: Boolean) {
        val dispatcher: RpcDispatcher = getRpcDispatcher()
        dispatcher.emit(buildJsonObject {
            put("event", event)
            put("result", value)
        })
    }

    /**
     * Property initializers and init blocks run in declaration order. Because this block comes
     * after every property, the flows and the scope already exist when the collectors start.
     */
    init {
        startCollectors()
    }

    /**
     * Thrown by the forced download, upload and URL requests.
     */
    class SyncException(message: String) : Exception(message)

    companion object {
        // Timestamp taken when the class is first loaded.
        val startTimestamp: Long = Clock.System.now().toEpochMilliseconds()

        /**
         * The cap stops the pull backoff doubling at 30 s: 16 000 ms doubles to 32 000 ms, which
         * is cut back to 30 000 ms.
         */
        private const val MAX_BACKOFF_MS = 30_000L
        private const val INITIAL_BACKOFF_MS = 1000L
    }
}

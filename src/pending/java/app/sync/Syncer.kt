package app.sync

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
    private val logger: Logger =
        Logger(CoreScope.loggerConfig(), "Core - Syncer")

    private val json: Json =
        Json { configureJsonOptions(this) }

    /**
     * The fallback host is used whenever the variable is unset.
     */
    private val syncServerHost: String = CoreEnv.getEnv("SYNC_SERVER_HOST", "https://sync-server.example")
    private val forceSyncHost: String = CoreEnv.getEnv("FORCE_SYNC_HOST", "https://presigned-url.example")
    private val store: NetworkConnectivityMonitor = instance.store

    private val delayMs: Long = 1000L

    private val _pushState: MutableStateFlow<SyncState> =
        MutableStateFlow(SyncState.Idle)
    private val _pullState: MutableStateFlow<LoadState> =
        MutableStateFlow(LoadState.NotStarted)

    private val pushState: StateFlow<SyncState> = _pushState
    private val pullState: StateFlow<LoadState> = _pullState

    private val _busy: MutableStateFlow<Boolean> =
        MutableStateFlow(false)

    private val busy: StateFlow<Boolean> = _busy

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling its siblings or the scope
     * itself.
     */
    private val scope: CoroutineScope =
        CoroutineScope(
            Dispatchers.Default + SupervisorJob()
        )

    /**
     * A kotlinx Mutex is not reentrant. A coroutine that locks it again while holding it suspends
     * forever.
     */
    private val pullMutex: Mutex = Mutex()
    private val syncMutex: Mutex = Mutex()

    private var running: Boolean = false

    private var syncJob: Job? = null

    private var loopJob: Job? = null

    private var pendingPullSync: Boolean = false

    private var initialized: Boolean = false

    private var loopPaused: Boolean = false

    private var active: Boolean = false

    private var loopResumePending: Boolean = false

    init {
        // The init block runs after every property declared above it has been set, so the
        // collectors see initialized state flows. Moving this block higher would expose them to
        // unset fields.
        startCollectors()
    }

    /**
     * StateFlow conflates by equality, so assigning a state equal to the current one does not
     * notify collectors.
     */
    private fun setPullState(state: LoadState) {
        _pullState.value = state
    }

    private fun setPushState(state: SyncState) {
        _pushState.value = state
    }

    // Logs the current pull state and sends it as an "initialPullSyncState" event.
    private fun reportPullState() {
        val value: LoadState = pullState.value
        val tag: String = logger.tag
        // processLog skips the Logger's own severity filter, so this check applies it and also
        // avoids building the message when Info is filtered out.
        if (logger.config.minSeverity <= Severity.Info) {
            logger.processLog(Severity.Info, tag, null, "Pull sync state: ${value.name}")
        }
        val dispatcher: RpcDispatcher = getRpcDispatcher()
        val payload: Map<String, String> = buildMap {
            put("state", value.name)
            val message: String? = value.message
            // "msg" is present only when the state carries a message, so receivers must treat it
            // as optional.
            if (message != null) {
                put("msg", message)
            }
        }
        dispatcher.emit(buildJsonObject {
            put("event", "initialPullSyncState")
            // The payload is encoded with the dispatcher's Json, not this class's own json
            // instance.
            put("result", dispatcher.json.encodeToJsonElement(payload))
        })
    }

    // Logs the current push state and sends it as a "pushSyncState" event.
    private fun reportPushState() {
        val value: SyncState = pushState.value
        val tag: String = logger.tag
        if (logger.config.minSeverity <= Severity.Info) {
            logger.processLog(Severity.Info, tag, null, "Push sync state: ${value.name}")
        }
        val dispatcher: RpcDispatcher = getRpcDispatcher()
        val payload: Map<String, String> = buildMap {
            put("state", value.name)
            val message: String? = value.message
            if (message != null) {
                put("msg", message)
            }
        }
        dispatcher.emit(buildJsonObject {
            put("event", "pushSyncState")
            put("result", dispatcher.json.encodeToJsonElement(payload))
        })
    }

    private fun targetDeviceUrl(targetDevice: String, migrationVersion: String, urlBuilder: URLBuilder, it: URLBuilder) {
        urlBuilder.parameters.append("target_device", targetDevice)
        urlBuilder.parameters.append("migration_version", migrationVersion)
    }

    private fun syncRequestTimeout(config: HttpTimeoutConfig) {
        // Every timeout helper in this class passes this same 100000L value, so a shared change
        // must touch each helper.
        config.requestTimeoutMillis = 100000L
    }

    private fun pushRequestTimeout(config: HttpTimeoutConfig) {
        config.requestTimeoutMillis = 100000L
    }

    private fun pullRequestTimeout(config: HttpTimeoutConfig) {
        config.requestTimeoutMillis = 100000L
    }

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
     * This runs from the json initializer during construction, so it must not read properties
     * declared after json.
     */
    private fun configureJsonOptions(b: JsonBuilder) {
        b.g(true)
        b.f(true)
    }

    class SyncException(message: String) : Exception(message)

    companion object {
        // Timestamp taken when the class is first loaded.
        val startTimestamp: Long = Clock.System.now().toEpochMilliseconds()
    }
}

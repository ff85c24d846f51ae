package app.sync

import co.touchlab.kermit.Logger
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.headers
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.HttpMethod
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import korlibs.io.compression.compress
import korlibs.io.compression.uncompress
import compression.CompressionMethod

class Syncer(
    private val accountId: String,
    private val clientId: String,
    private val settings: NetworkConnectivityMonitor,
    private val interval: Long,
    private val backupStore: StateFlow<Boolean>,
) : CoreComponent() {
    companion object {
        val defaultTimeout: Long = Clock.System.now().toEpochMilliseconds()
    }

    private val logger = Logger(CoreScope.loggerConfig(), "Core - Syncer")

    class SyncException(message: String) : Exception(message)

    class SyncStateException(message: String) : Exception(message)

    class SyncFailureException(message: String) : Exception(message)

    private val json = Json {
        configureJsonOptions()
    }

    private var running = false
    private val busyMutable = MutableStateFlow(false)

    private var pendingPullSync = false
    private var initialized = false
    private var active = false

    suspend fun forcePullSync() {
        val isBusy = backupStore.value
        // While backupStore reports busy, nothing is downloaded. The call only sets initialized
        // and returns, leaving the pull state and busy flag untouched.
        if (isBusy) {
            this.initialized = true
            return
        }
        try {
            // Cleared before the download starts, so only a pull flagged while this run is in
            // progress triggers the follow-up startSync in finally.
            this.pendingPullSync = false
            initialized = false
            setPullStateValue(LoadState.InProgress)
            logger.i { "Force pull sync: Starting" }
            busyMutable.value = true
            // Taken before the download and later stored as the pull timestamp, so the recorded
            // time is when this sync began, not when it ended.
            val syncStartedAt = this.databaseManager().getNowMillis()
            val downloadUrl = this.getForceDownloadUrl()
            val client = HttpClients.defaultClient

            val body = client.get(downloadUrl) {
                header("Accept-Encoding", "gzip")
                timeout {
                    applyCloseTimeout()
                }
            }

            if (body.status.value == 200) {
                val payload = body.body<ByteArray>()
                // An empty body is rejected before importDatabase, so the local database is never
                // replaced with nothing.
                if (payload.isEmpty()) throw SyncException("Downloaded database is empty")

                val decompressed = payload.uncompress(CompressionMethod.GZIP)
                this.databaseManager().importDatabase(decompressed)
            } else {
                // Grab the response as text
                val cause = body.body<String>()

                throw SyncException("Failed to download database, response: ${body.status.value}, cause: $cause")
            }

            logger.v { "forcePullSync: localSyncQueries.setLastPullSyncTimestamp($syncStartedAt)" }
            val database = this.databaseManager().awaitDatabaseReady()
            // Update the timestamp
            database.offlineDao.updatePullSync(syncStartedAt)
        } catch (e: Throwable) {
            logger.i { "Force pull sync: Error $e, stacktrace: ${e.stackTraceToString()}" }
            // Rethrown after logging. Callers still see the failure, and finally still returns the
            // pull state to Idle and clears busy.
            throw e
        } finally {
            // Runs on success and on failure alike.
            running = true
            setPullStateValue(LoadState.Idle)
            logger.i { "Force pull sync: Complete" }
            busyMutable.value = false
            // A pull flagged during this run is served once here, after busy has been cleared.
            if (pendingPullSync) {
                pendingPullSync = false
                this.startSync()
            }
        }
    }

    suspend fun forceSyncUpload() {
        logger.w {
            "This can override your database completely! Only use for testing and if you know what you are doing!"
        }
        this.databaseManager().getNowMillis()
        val client = HttpClients.defaultClient
        val url = "${this.clientId}/db-force-sync-upload-url"
        // Build the request to get upload url
        val body = client.get(url) {
            val userId = account().userProvider().getUserId()
            bearerAuth(userId)
            timeout {
                applyHealthTimeout()
            }
        }
        val uploadUrl = body.body<String>()

        // Get backup
        val backupResult = this.databaseManager().backupDatabase()
        // The backup is GZIP-compressed before upload; the download path uncompresses with the same
        // GZIP method before import.
        val deflated = backupResult.compress(CompressionMethod.GZIP)
        // Build the request to upload the file
        HttpClients.defaultClient.request(uploadUrl) {
            setBody(deflated)
            headers {
                applyUploadHeaders()
            }
            timeout {
                applyBackupTimeout()
            }
            method = HttpMethod.Put
        }
    }

    suspend fun getForceDownloadUrl(): String {
        val client = HttpClients.defaultClient
        val url = "${this.clientId}/db-force-sync-download-url"
        val body = client.get(url) {
            val localToken = account().userProvider().getUserId()
            bearerAuth(localToken)
            timeout {
                applyRestoreTimeout()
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
        return settings
    }
}

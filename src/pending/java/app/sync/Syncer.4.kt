package app.sync

import co.touchlab.kermit.Logger
import compression.CompressionMethod
import korlibs.io.compression.compress
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.headers
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class Syncer(
    private val accountId: String,
    private val clientId: String,
    private val settings: Settings,
    private val interval: Long,
    private val itemStore: MutableStateFlow,
    private val backupStore: StateFlow,
) : ReviewBase() {
    private var running = false
    private val logger = Logger(CoreScope.loggerConfig(), "Core - Syncer")
    /**
     * Unknown fields in input are ignored, null properties are left out when encoding, and
     * polymorphic values use the array form.
     */
    private val json = Json {
        isLenient = true
        ignoreUnknownKeys = true
        allowSpecialFloatingPointValues = true
        useArrayPolymorphism = true
        encodeDefaults = true
        explicitNulls = false
    }

    class SyncException(message: String) : Exception(message)
    class SyncExceptionForDownloadFailure(message: String) : Exception(message)
    class SyncFailedException(message: String) : Exception(message)

    companion object {
        // Epoch milliseconds taken when the class is loaded.
        val startTime = Clock.System.now().toEpochMilliseconds()
    }

    // Asks the backend for an upload location, then uploads the compressed database there.
    suspend fun uploadDatabaseBackup() {
        val platform = Platform.getPlatformName()
        val databaseVersion = Database.instance().version().toInt().toString()
        // The response body is the location the backup is PUT to, so this request must finish
        // before the database files are closed.
        val backupName = HttpClients.jsonClient.get(clientId + "/db-backup-url") {
            bearerAuth(getInstance().accountManager.getUserId())
            url { addMigrationParams(platform, databaseVersion, it) }
            timeout { applyStatusTimeout() }
        }.body<String>()
        val uploadFile = database.closeFiles().compress(CompressionMethod.GZIP)
        // This request carries no bearer token and targets only the location returned above.
        HttpClients.jsonClient.put(backupName) {
            setBody(uploadFile)
            headers { append(HttpHeaders.ContentType, ContentType.Application.OctetStream.toString()) }
            timeout { applyUploadTimeout() }
        }
    }

    suspend fun uploadServerBackup() {
        // The response is not read, so this returns once the request completes.
        HttpClients.debugLoggingClient.get(clientId + "/db-server-backup") {
            timeout { applyUploadTimeout() }
            bearerAuth(getInstance().accountManager.getUserId())
        }
    }

    fun setPaused(value: Boolean) {
        running = value
    }

}

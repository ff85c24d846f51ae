package app.sync

import co.touchlab.kermit.Logger
import co.touchlab.kermit.Severity
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.auth.auth
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.util.reflect.TypeInfo
import kotlin.reflect.typeOf
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json

class Syncer(
    private val accountId: String,
    private val clientId: String,
    private val timeoutMs: Long,
    private val accountStore: StateFlow<Boolean>
) : BaseRepository() {

    companion object {
        /**
         * Computed once, when the companion is first initialized, and shared by every Syncer
         * instance.
         */
        val sessionStamp: Long = Clock.System.now().toEpochMilliseconds()
    }

    class SyncException(message: String) : Exception(message)

    class SyncRequestException(message: String) : Exception(message)

    class SyncFailureException(message: String) : Exception(message)

    private val logger = Logger(CoreScope.loggerConfig(), "Core - Syncer")

    private val json = Json { configureJsonOptions(this) }

    suspend fun fetchMaterialMeta(): Result<Unit> {
        // Syncing is skipped when running on the server
        val mode = xi.h_2.a.a("EXECUTION_ENV")?.lowercase()
        if (mode == "server") return Result.success(Unit)

        val url = "$accountId/learning-material-meta-information"
        val client = HttpClients.jsonDefaultClient
        val builder = HttpRequestBuilder()
        builder.url(url)
        // Both `!!` calls throw before any request is sent if there is no user or no token.
        val user = Firebase.auth.currentUser!!
        val token: String = user.getIdToken(false)!!
        builder.bearerAuth(token)
        builder.timeout { applyCheckTimeout(this) }
        builder.method = HttpMethod.Get
        val result = HttpStatement(builder, client).execute()

        // Here failure comes back as Result.failure, while pullLearningMaterial throws the same
        // exception type.
        if (isFailure(result.status)) {
            // If the type lookup throws, the body is still read using only the String class.
            val causeType = try { typeOf<String>() } catch (e: Throwable) { null }
            val cause = result.call.bodyNullable(TypeInfo(String::class, causeType)) as String
            return Result.failure(SyncFailureException("Failed to pull learning material meta info, response: ${result.status.value}, cause: $cause"))
        }

        val raw: String = result.bodyAsText()
        val payload: SyncObject = json.decodeFromString(SyncObject.Companion.serializer(), raw)
        val verboseTag = logger.tag
        // The message is built only when this level check passes, so the payload is not
        // re-serialized otherwise.
        if (logger.config.minSeverity <= Severity.Verbose) {
            logger.processLog(Severity.Verbose, verboseTag, null, "Received learning material sync object: ${json.encodeToString(SyncObject.Companion.serializer(), payload)}")
        }
        val infoTag = logger.tag
        if (logger.config.minSeverity <= Severity.Info) {
            logger.processLog(Severity.Info, infoTag, null, "received learning material sync object")
        }

        // Runs only after a successful response has been decoded.
        pushCards(payload)
        return Result.success(Unit)
    }

    suspend fun pullLearningMaterial(materialId: Long, timestamp: Long): SyncObject {
        // Syncing is skipped when running on the server
        val mode = xi.h_2.a.a("EXECUTION_ENV")?.lowercase()
        // In server mode callers get a default SyncObject rather than an exception.
        if (mode == "server") return SyncObject()

        val url = "$accountId/learning-material/$materialId?timestamp=$timestamp"
        val client = HttpClients.jsonDefaultClient
        val builder = HttpRequestBuilder()
        builder.url(url)
        val user = Firebase.auth.currentUser!!
        val token: String = user.getIdToken(false)!!
        builder.bearerAuth(token)
        builder.timeout { applyResetTimeout(this) }
        builder.method = HttpMethod.Get
        val result = HttpStatement(builder, client).execute()

        if (isFailure(result.status)) {
            val causeType = try { typeOf<String>() } catch (e: Throwable) { null }
            val cause = result.call.bodyNullable(TypeInfo(String::class, causeType)) as String
            throw SyncFailureException("Failed to pull learning material, response: ${result.status.value}, cause: $cause")
        }

        val raw: String = result.bodyAsText()
        val payload: SyncObject = json.decodeFromString(SyncObject.Companion.serializer(), raw)
        val verboseTag = logger.tag
        if (logger.config.minSeverity <= Severity.Verbose) {
            logger.processLog(Severity.Verbose, verboseTag, null, "Received course sync object: ${json.encodeToString(SyncObject.Companion.serializer(), payload)}")
        }
        val infoTag = logger.tag
        if (logger.config.minSeverity <= Severity.Info) {
            logger.processLog(Severity.Info, infoTag, null, "received course sync object")
        }

        return payload
    }

    suspend fun isSyncNeeded(): Boolean {
        val snapshot = fetchSnapshot()
        // A sync is needed whenever the snapshot is anything but an empty review.
        return !snapshot.isEmptyReview()
    }

    suspend fun awaitPullSync() {
        val waitTag = logger.tag
        if (logger.config.minSeverity <= Severity.Info) {
            logger.processLog(Severity.Info, waitTag, null, "Waiting for pull sync to complete")
        }
        // The predicate matches only when the stored flag is false.
        accountStore.first { !it }
        val doneTag = logger.tag
        if (logger.config.minSeverity <= Severity.Info) {
            logger.processLog(Severity.Info, doneTag, null, "Finished waiting for pull sync")
        }
    }
}

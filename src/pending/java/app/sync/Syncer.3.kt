package app.sync

import app.cash.sqldelight.async.coroutines.awaitAsOneOrNull
import io.ktor.client.plugins.timeout
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import co.touchlab.kermit.Logger
import xi.h_2
import kotlinx.coroutines.flow.StateFlow

class Syncer : CoreService() {

    private val json = Json {
        // Fields in the JSON that no class declares are ignored instead of failing decoding.
        ignoreUnknownKeys = true
    }

    suspend fun sendUserReport(report: String): Result<Unit> {
        return try {
            val user_id = services().auth().getUserId()
            val log = formatReport("User Report: $report\n\n".trimIndent()) + "\n\n" + diagnostics().summary()
            val old_client = HttpClients.basicClient
            val r = old_client.post("https://log-forward.example/log") {
                contentType(ContentType.Text.Plain)
                bearerAuth(user_id)
                setBody(log)
                timeout { requestTimeoutMillis = 30_000 }
            }

            // A non-2xx status becomes a LogServerError carrying the status rather than an
            // exception.
            if (r.status.isSuccess())
                Result.success(Unit)
            else
                Result.failure(AppError.LogReport.LogServerError("Server returned status: ${r.status}"))
        } catch (e: AppError) {
            Result.failure(e)
        } catch (e: IllegalArgumentException) {
            Result.failure(AppError.LogReport.InvalidTargetDeviceError)
        } catch (e: Exception) {
            Result.failure(AppError.LogReport.LogNetworkError)
        }
    }

    suspend fun uploadTestDeck() {
        val coreScheduler = decks()
        val accountId = services().accounts().currentAccountId()

        val deckID = coreScheduler.insertDeck(
            DeckInfo(
                accountId, "TestDeck", "", "ja",
                created = 0L, modified = 0L, lastReviewed = 0L, remoteId = null,
            )
        )
        val cardTypeId = cardTypes().insertCardType(CardTypeInfo(6969420, "ja", "TestCardType", listOf(FieldInfo("testWord", FieldType.TEXT, "left"), FieldInfo("testImage", FieldType.IMAGE, "center")), listOf(0), listOf(0, 1), listOf(6969420)))

        cards().insertCard(CardInfo(
            account_id = core().currentAccountId(),
            deck_id = deckID!!,
            card_type_id = cardTypeId!!,
            fields = listOf("日本語", "Qmee8jh5cauFrZEiXRfJB17yYzv2YpgyyLHBNy4cV6zPxL"),
        ))
    }

    suspend fun uploadTestDeckFor(test_meaning: String) {
        val coreScheduler = decks()
        val accountId = core().currentAccountId()

        val deckID = coreScheduler.insertDeck(
            DeckInfo(
                accountId, "TestDeck", "", "ja",
                created = 0L, modified = 0L, lastReviewed = 0L, remoteId = null,
            )
        )
        // toInt keeps only the low 32 bits of the account id, so an id of 2^32 + 5 becomes 5 in
        // both the card type id and its list.
        val accountIdInt = core().currentAccountId().toInt()
        val cardTypeId = cardTypes().insertCardType(CardTypeInfo(accountIdInt.toLong(), "ja", "TestCardType", listOf(FieldInfo("testWord", FieldType.TEXT, "left"), FieldInfo("testImage", FieldType.IMAGE, "center")), listOf(0), listOf(0, 1), listOf(accountIdInt)))

        cards().insertCard(CardInfo(
            account_id = core().currentAccountId(),
            deck_id = deckID!!,
            card_type_id = cardTypeId!!,
            fields = listOf("日本語", test_meaning),
        ))
    }

    private val logger = Logger(CoreScope.loggerConfig(), "Core - Syncer")
    private var isRunning: Boolean
    private val deviceId: String
    private val clientVersion: String
    private val syncState: StateFlow
    private val scope: CoroutineScope

    fun launch_sync(use_account: Boolean) {

        // Background syncing is skipped when running server-side
        if (h_2.a("EXECUTION_ENV")?.lowercase() == "server") return

        scope.launch {
            // Random delay in seconds before the sync starts
            val syncDelay = getRange().random().toDuration(DurationUnit.SECONDS).inWholeMilliseconds
            delay(syncDelay)
            pushSync(use_account)
        }
    }

    suspend fun runSyncCycle() = run {
        val database = core().awaitDatabaseReady()

        // With no stored pull time, 0 is passed, so every change since the epoch counts as new.
        syncAll(database.offlineDao.lastPullSyncQuery().awaitAsOneOrNull() ?: 0L)
    }

    class PullFailedException(message: String) : Exception(message)

    class PushFailedException(message: String) : Exception(message)

    class SyncConflictException(message: String) : Exception(message)

    companion object {
        // Time at which this class was first loaded
        val launchTimeMillis: Long = Clock.System.now().toEpochMilliseconds()
    }
}

package app.sync

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import co.touchlab.kermit.Logger
import co.touchlab.kermit.Severity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json

class Syncer : ReviewBase() {
    class SyncException(message: String) : Exception(message)
    class SyncFailureException(message: String) : Exception(message)
    class SyncStateException(message: String) : Exception(message)
    val logger = Logger(CoreScope.loggerConfig(), "Core - Syncer")
    private val json = Json {
        configureJsonOptions(this)
    }
    private val accountId: String
    private val clientId: String
    private val settings: SyncSettings
    private val interval: Long
    private val feedStore: MutableStateFlow<*>
    private val itemStore: MutableStateFlow<*>
    private val errorFlow: StateFlow<*>
    private val accountStore: StateFlow<*>
    private val busyMutable: MutableStateFlow<Boolean>
    private val backupStore: StateFlow<*>
    private var running = false
    private var syncJob: Job? = null
    private var loopJob: Job? = null
    private var pendingPullSync = false
    private var loopPaused = false
    private var active = false
    private var loopResumePending = false


    fun isRunning() = running

    fun isLoopActive(): Boolean {
        // The job is read once into a local, so the null check and isActive refer to the same job.
        val job = loopJob
        return job?.isActive == true
    }

    suspend fun fetchSnapshot(): SyncObject {
        // Fetch all data
        val cardTypesToUpdate = getReviewScheduler2().loadAllCards()
        val pagesToUpdate = getPageRepository().fetchNewPages()
        val cardsToUpdate = getCardManager().getAllCardItems()
        val cardWordsToUpdate = getCardWordRelationMgr().getAllCardWordRelations()
        val revLog = getSrsRepository().fetchCardsList()
        val unsyncedCardsToUpdate = getCardManager().fetchAllCardItems()
        val syncsToUpdate = getSyncRepository().fetchSyncItems()
        val keyValuesToUpdate = getPreferenceStore().fetchAllEntries()
        val localFeeds = fetchAllFeeds()
        val localItems = fetchAllItems()
        val reviews = getReviewRepository().getReviewHistoryToUpload()
        val configToUpdate = getConfigRepository().loadConfig()
        // deckMetadata is always null in a local snapshot.
        val localState = SyncObject(
            cardTypes = cardTypesToUpdate,
            pages = pagesToUpdate,
            cards = cardsToUpdate,
            cardWords = cardWordsToUpdate,
            revisions = revLog,
            unsyncedCards = unsyncedCardsToUpdate,
            syncs = syncsToUpdate,
            deckMetadata = null,
            keyValues = keyValuesToUpdate,
            feeds = localFeeds,
            items = localItems,
            interactions = reviews,
            config = configToUpdate,
        )
        return localState
    }

    suspend fun enqueueWork(snapshot: SyncObject) {
        val database = getCoreDatabase().awaitDatabaseReady()
        database.transaction {
            withSyncEffects(mergedTables = null) {
                // One stamp is shared by the snapshot write and the Sync row, so both record the
                // same sync time.
                val syncTime = getSessionStamp()
                getLocalStateManager().writeSnapshot(snapshot, syncTime)
                getSyncRepository().insert(Sync(accountId, clientId, syncTime))
                // These state changes wait until after commit, so a failed snapshot or Sync insert
                // never leaves the push state at Pending.
                queueAfterCommit {
                    setPushStateValue(SyncState.Pending)
                    preventLoopOnManualEdit()
                    getSyncTimerMonitor().prepareSync()
                }
            }
        }
    }

    fun pauseSync() {
        val log = logger
        val tag = log.tag
        val severity = Severity.Info
        if (log.config.minSeverity <= severity) {
            log.processLog(severity, tag, null, "Pausing syncer")
        }
        busyMutable.setValue(true)
        val pull = syncJob
        // A cancelled pull does not reset its own state, so it is set to Idle here and
        // pendingPullSync records that a pull was cut short.
        if (pull != null && pull.isActive) {
            pull.cancel()
            pendingPullSync = true
            setPullStateValue(LoadState.Idle)
        }
        val loopJobLocal = loopJob
        if (loopJobLocal != null && loopJobLocal.isActive) {
            loopJobLocal.cancel()
            // A loop that was waiting to resume is marked active rather than paused, and the
            // pending flag is cleared so it is not handled twice.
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
        GlobalScope.launch {
            val deckId = getReviewScheduler().insertDeck(
                Deck(
                    getCoreDatabase().nextUniqueTimestamp(), "test2", "", "ja",
                    createdAt = 0L, modifiedAt = 0L, lastStudiedAt = 0L, parentId = null,
                )
            )
            val cardTypeId = getPageRepository().insertCardType(
                CardType(
                    getCoreDatabase().nextUniqueTimestamp(), "ja", "testCardType2",
                    listOf(CardTypeField("testField", FieldType.TEXT, "left")),
                    listOf(1), listOf(1), listOf(1),
                )
            )
            // 1 until 3 covers i = 1 and 2, so exactly two cards are inserted.
            for (i in 1 until 3) {
                getCardManager().insertCard(
                    Card(getCoreDatabase().nextUniqueTimestamp(), deckId!!, cardTypeId!!, listOf("test1", "test2"))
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

    companion object {
        fun getDefaultTimeout(): Long {
            return getSessionStamp()
        }
    }
}

package app.sync

import kotlinx.serialization.json.Json
import app.cash.sqldelight.async.coroutines.awaitAsList
import co.touchlab.kermit.Logger
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class Syncer : BaseRepository() {

    /**
     * Reads the current account on every call rather than caching the name.
     */
    fun getAccountName(): String = accountStore.value.name

    /**
     * Each source is awaited in turn with the same since value, so a later query never starts
     * before the previous one returns.
     */
    suspend fun syncAll(since: Long): SyncObject {
        val cards = reviewScheduler.listCards(since)
        val pages = pageRepository.fetchPagesFor(since)
        val decks = cardManager.getCardsByDeck(since)
        val cardWordRelations = cardWordRelationMgr.getCardWordRelations(since)
        val cardDays = srsRepository.fetchCardsByDay(since)
        val cardItems = cardManager.fetchCardItemsForTime(since)
        val cardUpdates = cardUpdater.loadCardUpdates(since)
        val info = infoStore.loadSession(since)
        val settings = preferenceStore.fetchEntriesFor(since)
        val dictionary = fetchFeeds(since)
        val media = fetchItems(since)
        val reviews = reviewRepository.getReviewHistoryChangedAfter(since)
        val stats = statsRepository.syncStats(since)

        // SyncObject takes these thirteen results by position, so this argument order must match
        // its constructor; reordering silently shifts data between fields.
        return SyncObject(
            cards, pages, decks, cardWordRelations, cardDays, cardItems,
            cardUpdates, info, settings, dictionary, media, reviews, stats
        )
    }

    suspend fun fetchFeeds(since: Long): List<SyncObject.SerializableLearningMaterial> {
        // The database must report ready before any DAO query is issued.
        val db = getCoreDatabase().awaitDatabaseReady()
        val feeds = db.dictionaryDao.getLearningMaterialsChangedAfter(since).awaitAsList()

        // Every entry gets false here, as in fetchAllFeeds; the two differ only in query scope.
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

    val threadRoot = Logger(CoreScope.loggerConfig(), "Core - Syncer")

    private val json = Json {
        configureJsonOptions(this)
    }

    private val username: String

    private val password: String

    private var loopJob: Job? = null

    private val settings: NetworkConnectivityMonitor

    private val timeout: Long

    private val onSync: MutableStateFlow<*>

    private val remoteSettings: MutableStateFlow<*>

    private val errorFlow: StateFlow<*>

    private val updates: MutableStateFlow<*>

    private val updatesState: StateFlow<*>

    /**
     * This is the same object as errorFlow under a second name, not a separate store.
     */
    val readerStore: StateFlow<*>
        get() = errorFlow

    val accountStore: StateFlow<Account>

    private val scope3: kotlinx.coroutines.CoroutineScope

    val jsonConfig: Json
        get() = json

    class SyncFailureException(message: String) : Exception(message)

    class SyncException(message: String) : Exception(message)

    class SyncException2(message: String) : Exception(message)

    companion object {
        val defaultTimeout: Long
    }
}

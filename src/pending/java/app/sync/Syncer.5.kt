package app.sync

import kotlinx.serialization.json.Json
import co.touchlab.kermit.Logger

class Syncer : BaseRepository() {

    companion object {
        /**
         * Getter, so sessionStamp is read anew on every access.
         */
        val defaultTimeout: Long
            get() = sessionStamp
    }

    /**
     * Each extends Exception directly, so catching one type never catches the others.
     */
    class SyncException(message: String) : Exception(message)
    class SyncRequestException(message: String) : Exception(message)
    class SyncFailureException(message: String) : Exception(message)

    private val logger = Logger(CoreScope.loggerConfig(), "Core - Syncer")

    private val json = Json { configureJsonOptions(this) }
    private val accountId: String
    private val clientId: String
    private val settings: NetworkConnectivityMonitor
    private val interval: Long

    /**
     * Hands the ids of each kind of batch item to its DAO, in chunks of 100.
     */
    suspend fun uploadBatch(batch: SyncBatch) {
        // If a DAO call throws, the remaining chunks and kinds are skipped; calls already made are
        // not undone here.
        val chunkSize = 100

        // Step equals size, so chunks never overlap, and partialWindows=true keeps the short tail:
        // 250 ids give 100, 100, 50. An empty list makes no DAO call.
        for (chunk in batch.decks.map { it.id }.windowed(chunkSize, chunkSize, true)) {
            coreDatabase.db().deckDao().markSynced(chunk)
        }
        // Words are keyed by dictForm, not id.
        for (chunk in batch.words.map { it.dictForm }.windowed(chunkSize, chunkSize, true)) {
            coreDatabase.db().wordDao().markSynced(chunk)
        }
        for (chunk in batch.dictEntries.map { it.id }.windowed(chunkSize, chunkSize, true)) {
            coreDatabase.db().dictEntryDao().markSynced(chunk)
        }
        for (chunk in batch.charInfos.map { it.id }.windowed(chunkSize, chunkSize, true)) {
            coreDatabase.db().charInfoDao().markSynced(chunk)
        }
        for (chunk in batch.lessons.map { it.id }.windowed(chunkSize, chunkSize, true)) {
            coreDatabase.db().lessonDao().markSynced(chunk)
        }
        for (chunk in batch.chapters.map { it.id }.windowed(chunkSize, chunkSize, true)) {
            coreDatabase.db().chapterDao().markSynced(chunk)
        }
        for (chunk in batch.knowledgePoints.map { it.id }.windowed(chunkSize, chunkSize, true)) {
            coreDatabase.db().knowledgePointDao().markSynced(chunk)
        }
        // As with words, history is keyed by dictForm.
        for (chunk in batch.wordHistory.map { it.dictForm }.windowed(chunkSize, chunkSize, true)) {
            coreDatabase.db().wordHistoryDao().markSynced(chunk)
        }
        for (chunk in batch.reviews.map { it.id }.windowed(chunkSize, chunkSize, true)) {
            coreDatabase.db().reviewDao().markSynced(chunk)
        }
    }
}

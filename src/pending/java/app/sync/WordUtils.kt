package app.sync

object WordUtils {
    // Processes every entry inside a single database transaction.
    suspend fun updateWords(updater: WordUpdater, db: CoreDatabase, words: List<WordHistoryEntry>) {
        val queries = db.awaitDatabaseReady()
        queries.transaction {
            // Entries reach the updater one at a time, in list order.
            words.forEach { updater.process(it) }
        }
    }
}

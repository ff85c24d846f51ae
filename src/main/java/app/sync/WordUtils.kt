package app.sync

object WordUtils {
    // Processes every entry inside a single database transaction.
    suspend fun updateWords(updater: CardUpdater, db: CoreDatabase, words: List<WordHistoryEntry>) {
        val queries = db.awaitDatabaseReady()
        queries.transaction {
            // Entries reach the updater one at a time, in list order.
            words.forEach { updater.process(it) }
        }
    }
}

/** Sets a word's status and origin from a word-history entry, keeping its card and tracked flags. */
internal suspend fun CardUpdater.process(entry: WordHistoryEntry) {
    val info = updateWords(entry.language, listOf(Word(entry.dictForm, entry.secondary, entry.partOfSpeech))).first()
    updateCard(
        entry.dictForm, entry.secondary, entry.partOfSpeech, entry.language, entry.knownStatus, entry.origin,
        info.hasCard, info.tracked,
    )
}

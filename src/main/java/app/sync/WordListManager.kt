/*
 * Writes synced word entries to the core database and holds a status-recalculation entry point.
 */
package app.sync

import co.touchlab.kermit.Logger

private val log = Logger(CoreScope.loggerConfig(), "Core - WordListMgr - JS:")

/**
 * All upserts run inside a single database transaction, one per entry in list order; a null
 * knownStatus is written as KnownStatus.UNKNOWN.
 */
suspend fun syncWordList(cardUpdater: CardUpdater, coreDatabase: CoreDatabase, words: List<WordEntry>) {
    val database = coreDatabase.awaitDatabaseReady()
    database.transaction {
        words.forEach { word ->
            coreDatabase.awaitDatabaseReady().statDao.upsertWordKeepingStatus(
                word.dictForm,
                word.secondary,
                word.partOfSpeech,
                word.language,
                word.mod,
                word.serverMod,
                word.del,
                word.knownStatus ?: KnownStatus.UNKNOWN,
                word.hasCard,
                word.tracked,
                word.created,
                1L
            )
        }
    }
}

// Not supported on this platform; only logs an error.
suspend fun recalculateKnownWordStatus(reviewScheduler: ReviewScheduler, coreDatabase: CoreDatabase, now: Long) {
    log.e { "recalculateKnownWordStatusForDeck is not implemented for non-browser platforms." }
}

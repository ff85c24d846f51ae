package app.sync

import app.cash.sqldelight.async.coroutines.awaitAsList
import app.cash.sqldelight.async.coroutines.awaitAsOne
import app.cash.sqldelight.async.coroutines.awaitAsOneOrNull

/**
 * The user's word list (the WordList table): the known status of each word, the words a sync
 * brings in or sends out, and the statuses a text's words are shown with.
 */
class CardUpdater(instance: ComponentScope) : BaseRepository(instance) {

    /** Stores a word pulled by the sync; a row already stored keeps its known status. */
    suspend fun saveWord(word: SerializableWord) {
        getCoreDatabase().awaitDatabaseReady().statDao.upsertWordKeepingStatus(
            word.dictForm, word.secondary, word.partOfSpeech, word.language, word.mod, word.serverMod,
            word.del, word.knownStatus, if (word.hasCard) 1L else 0L, if (word.tracked) 1L else 0L,
            word.created, if (word.isModern) 1L else 0L,
        )
    }

    /** The words changed after since, as the sync sends them. */
    suspend fun loadCardUpdates(since: Long): List<SerializableWord> =
        getCoreDatabase().awaitDatabaseReady().statDao.selectChangedAfter(since).awaitAsList().map { it.toSerializable() }

    private fun WordRecord.toSerializable() = SerializableWord(
        dictForm, secondary, partOfSpeech, language, mod, serverMod, del,
        knownStatus, hasCard != 0L, tracked != 0L, created, isModern != 0L,
    )

    /** The words waiting for upload, as the sync sends them. */
    suspend fun loadWordsToUpload(): List<SerializableWord> =
        getCoreDatabase().awaitDatabaseReady().statDao.selectToUpload().awaitAsList().map { it.toSerializable() }

    /**
     * Sets a word's known status (hasCard and tracked are written as given), marks it for upload
     * and records the change in the word history under today's study day with its origin.
     */
    suspend fun updateCard(
        dictForm: String, secondary: String, partOfSpeech: String, language: String,
        knownStatus: KnownStatus, origin: Origin, hasCard: Boolean, tracked: Boolean,
    ) {
        val database = getCoreDatabase().awaitDatabaseReady()
        val now = getCoreDatabase().nowMillis
        val old = database.statDao.selectByKey(dictForm, secondary, partOfSpeech, language).awaitAsOneOrNull()
        database.transaction {
            if (old == null) {
                database.statDao.upsertWordKeepingStatus(dictForm, secondary, partOfSpeech, language, now, -1L, 0L,
                    knownStatus, if (hasCard) 1L else 0L, if (tracked) 1L else 0L, now, 1L)
            } else {
                database.statDao.updateStatus(knownStatus, now, if (hasCard) 1L else 0L, if (tracked) 1L else 0L,
                    dictForm, secondary, partOfSpeech, language)
            }
            database.wordHistoryDao.addWord(dictForm, secondary, partOfSpeech, language, now,
                getReviewScheduler().currentDayStart(), knownStatus, old?.knownStatus, origin).awaitAsOne()
        }
    }

    /** One WordInfo per word, in order; a word not in the list (or deleted) is UNKNOWN. */
    suspend fun updateWords(lang: String, words: List<Word>): List<WordInfo> {
        val queries = getCoreDatabase().awaitDatabaseReady().statDao
        return words.map { word ->
            val row = queries.selectByKey(word.dictForm, word.secondary, word.partOfSpeech, lang)
                .awaitAsOneOrNull()?.takeIf { it.del == 0L }
            WordInfo(
                word.dictForm, word.secondary, word.partOfSpeech, lang,
                row?.knownStatus ?: KnownStatus.UNKNOWN,
                hasCard = row != null && row.hasCard != 0L,
                tracked = row != null && row.tracked != 0L,
            )
        }
    }

    /**
     * A word a card now holds (CardWordRelationMgr.updateCardWords): a target word's row gets
     * hasCard, and is created as UNKNOWN when the list lacks it; its known status is kept.
     */
    suspend fun updateWordStats(
        dictForm: String, secondary: String, partOfSpeech: String, lang: String,
        origin: Origin, isTargetWord: Boolean, doPushSync: Boolean,
    ) {
        if (!isTargetWord) return
        val queries = getCoreDatabase().awaitDatabaseReady().statDao
        val row = queries.selectByKey(dictForm, secondary, partOfSpeech, lang).awaitAsOneOrNull()
        val now = getCoreDatabase().nowMillis
        queries.upsertWordKeepingStatus(
            dictForm, secondary, partOfSpeech, lang, now, -1L, 0L, row?.knownStatus ?: KnownStatus.UNKNOWN,
            1L, row?.tracked ?: 0L, row?.created ?: now, row?.isModern ?: 1L,
        )
        if (doPushSync) getSyncHelper().requestSync()
    }

    /** The number of a language's block of card-type ids in the course catalog (ja is 1: 4096..4099). */
    fun languageId(lang: String): Long =
        CourseCatalog.getAllCourses().mapNotNull { it.id?.takeIf { id -> it.lang == lang && id >= 4096 } }
            .minOrNull()?.div(4096) ?: throw IllegalArgumentException("Unknown language: $lang")
}

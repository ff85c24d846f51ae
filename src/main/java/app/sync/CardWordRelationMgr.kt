/*
 * Stores and reads card-to-word relation rows through the database's mediaFileDao, and connects
 * those writes to the syncer. Single writes go through insertOrUpdate with a lowercased dictionary
 * form and then request a sync. The bulk migration pauses syncing, inserts relations chunk by
 * chunk, pushes in batches and reports progress to an optional callback. Every database access
 * first awaits awaitDatabaseReady. Reads map stored rows to SerializableCardWordRelation through a
 * private extension that turns the integer target flag into a Boolean.
 */
package app.sync

import app.cash.sqldelight.async.coroutines.awaitAsList
import app.cash.sqldelight.async.coroutines.awaitAsOne
import app.cash.sqldelight.async.coroutines.awaitAsOneOrNull
import co.touchlab.kermit.Logger
import co.touchlab.kermit.Severity
import kotlin.jvm.internal.Ref
import kotlinx.datetime.Clock

class CardWordRelationMgr(instance: ComponentScope) : BaseRepository(instance) {
    private val logger = Logger(CoreScope.loggerConfig(), "Core - CardWordRelationMgr:")
    /**
     * Records one card-word relation as a local change, with serverMod -1 and del 0. It then
     * updates word statistics with the caller's dictForm, which is not lowercased, and
     * Origin.STUDY. When doPushSync is false, no requestSync is issued here, and the flag is also
     * passed on to updateWordStats.
     */
    suspend fun updateCardWords(
        cardId: Long,
        dictForm: String,
        secondary: String,
        partOfSpeech: String,
        lang: String,
        isTargetWord: Boolean,
        occurrences: Long,
        doPushSync: Boolean = true
    ) {
        // The timestamp is fetched before waiting for the database and becomes the row's mod value
        // for this write.
        val addCardWordTimestamp = getCoreDatabase().nextUniqueTimestamp()
        val db = getCoreDatabase().awaitDatabaseReady()
        db.mediaFileDao
            .insertOrUpdate(
                mod = addCardWordTimestamp,
                serverMod = -1,
                del = 0,
                seedMod = 0,
                seedDel = 0,
                cardId = cardId,
                dictForm = dictForm.lowercase(),
                secondary = secondary,
                partOfSpeech = partOfSpeech,
                language = lang,
                isTargetWord = if (isTargetWord) 1 else 0,
                occurrences = occurrences
            )
        val updater = getSyncRepository()
        updater.updateWordStats(
            dictForm,
            secondary,
            partOfSpeech,
            lang,
            origin = Origin.STUDY,
            isTargetWord = isTargetWord,
            doPushSync = doPushSync,
        )
        if (doPushSync) {
            getInstance().syncer.requestSync()
        }
    }
    /**
     * Returns the single value of the anyRowExists query unchanged, typed Any?. awaitAsOne expects
     * the query to yield exactly one row.
     */
    suspend fun loadCardWordCount(): Any? {
        val db = getCoreDatabase().awaitDatabaseReady()
        val result = db.mediaFileDao.anyRowExists().awaitAsOne()
        return result
    }
    /**
     * Looks up relation rows by lowercased language, part of speech, secondary form and dictionary
     * form, and returns only their card ids. If the exact secondary form matches nothing, it
     * queries once more with an empty secondary. For example, a miss for secondary "pl" falls back
     * to rows stored with no secondary form.
     */
    suspend fun findRelatedCardIds(
        dstDictForm: String,
        lang: String,
        pos: String,
        secondary: String
    ): List<Long> {
        val db = getCoreDatabase().awaitDatabaseReady()
        val dstLang = lang.lowercase()
        val l = db.mediaFileDao.selectIsTargetListByWord(
            dstLang, pos, secondary, dstDictForm
        ).awaitAsList()
        // The fallback runs only on an empty first result, so a hit on the exact secondary form
        // never mixes in rows without one.
        val result: List<CardWordRelation> = if (l.isNotEmpty()) {
            l
        } else {
            // Nothing found: retry with an empty secondary form
            val db2 = getCoreDatabase().awaitDatabaseReady()
            db2.mediaFileDao.selectIsTargetListByWord(
                lang.lowercase(), pos, "", dstDictForm
            ).awaitAsList()
        }
        val ids = result.map { t -> t.cardId }
        return ids
    }
    /**
     * Returns only the rows that selectChangedAfter reports for the given timestamp, converted to
     * the serializable form.
     */
    suspend fun getCardWordRelations(timeStamp: Long): List<SerializableCardWordRelation> {
        val db = getCoreDatabase().awaitDatabaseReady()
        val list = db.mediaFileDao.selectChangedAfter(timeStamp).awaitAsList()
        return list.map { t -> t.toCardWordRelation() }
    }
    /**
     * Same conversion as getCardWordRelations, applied to every row that selectForUpload returns.
     */
    suspend fun getAllCardWordRelations(): List<SerializableCardWordRelation> {
        val db = getCoreDatabase().awaitDatabaseReady()
        val all = db.mediaFileDao.selectForUpload().awaitAsList()
        return all.map { t -> t.toCardWordRelation() }
    }
    suspend fun getLanguageForCard(cardId: Long): String {
        val db = getCoreDatabase().awaitDatabaseReady()
        val lan = db.lessonDao.selectFieldsAndNoteTypeIdByCardId(cardId).awaitAsOneOrNull()
        // A missing row becomes an IllegalArgumentException that names the card id, so callers
        // never receive null.
        return lan ?: throw IllegalArgumentException("No language for card $cardId")
    }
    /**
     * Returns false when no row matches, and otherwise returns the stored target flag of the
     * matching row.
     */
    suspend fun hasWordRelation(
        dictForm: String, language2: String, pos: String, secondary: String
    ): Boolean {
        val db = getCoreDatabase().awaitDatabaseReady()
        val target = db.mediaFileDao.selectIsTargetByWord(
            language2.lowercase(), pos, secondary, dictForm
        ).awaitAsOneOrNull()
        return target ?: false
    }
    /**
     * Sync stays paused for the whole run and is unpaused in finally, even if a step throws.
     * Progress moves from 0.05 after the orphan restore, to 0.06 once the cards are loaded,
     * through the insert phase, and ends at 1.0 (DONE).
     */
    suspend fun migrateNotMigratedCards(cb: ((DataMigrationProgress) -> Unit)?) {
        val timeMeter = Clock.System.now()
        getInstance().syncer.pauseSync()
        try {
            if (logger.config.minSeverity <= Severity.Debug) {
                logger.processLog(
                    Severity.Debug, logger.tag, null, "Deleting cards without deck"
                )
            }
            getCoreDatabase().awaitDatabaseReady().lessonDao.restoreOrphanedCards(getCoreDatabase().nowMillis)
            getCoreDatabase().reportProgress(
            DataMigrationState.PREPARING, 0.05, onProgress = cb
        )
            // Get all cards
            val cards = getCoreDatabase().awaitDatabaseReady().lessonDao.getAllNoDeleted().awaitAsList()
            getCoreDatabase().reportProgress(
            DataMigrationState.PREPARING, 0.06, cards, cb
        )
            if (logger.config.minSeverity <= Severity.Info) {
                logger.processLog(
                    Severity.Info, logger.tag, null, "Found ${cards.size} not-migrated cards"
                )
            }
            // Chunk size is one fiftieth of the card count, clamped to 1..2000. For example,
            // 10,000 cards give chunks of 200, 30 cards give 0, which is raised to 1, and 200,000
            // give 4,000, which is capped at 2,000. The lower bound keeps chunked from receiving
            // zero. An empty card list yields no chunks, so the loop body never divides by zero.
            val variantSize = (cards.size / 50).coerceIn(1, 2000)
            var written = Ref.IntRef()
            var queueSize = Ref.IntRef()

            // Write missing card-word relations into the database
            val f3 = 0.06
            if (logger.config.minSeverity <= Severity.Info) {
                logger.processLog(
                    Severity.Info, logger.tag, null, "Inserting missing relations"
                )
            }
            for (each in cards.chunked(variantSize)) {
                written.element += each.size
                insertMissingRelations(each, getCardManager(), getCardWordRelationMgr(), getCoreDatabase())
                queueSize.element += each.size
                // queueSize counts cards, not inserted relations. With chunks of 200, a push
                // happens after every third chunk (600 cards), and the counter then resets to 0.
                if (queueSize.element >= 500) { // Only push sync 500 rows at a time
                    getInstance().syncer.pushSync(true)
                    queueSize.element = 0
                    if (logger.config.minSeverity <= Severity.Debug) {
                        logger.processLog(
                            Severity.Debug, logger.tag, null, "pushSync triggered after processing ${written.element} cards."
                        )
                    }
                }
                // Maps the processed fraction onto the range from 0.06 to 1.0. For example, 5,000
                // of 10,000 cards gives 0.06 + 0.5 × 0.94 = 0.53.
                val percentage = f3 + ((written.element.toDouble() / cards.size) * (1.0 - f3))
                getCoreDatabase().reportProgress(
                    DataMigrationState.DATABASE_INSERT, percentage, cards, cb
                )
                if (logger.config.minSeverity <= Severity.Info) {
                    val px = Clock.System.now()
                    val period = px - timeMeter
                    logger.processLog(
                        Severity.Info, logger.tag, null, "Processed ${written.element} entries out of ${cards.size}, time taken: $period"
                    )
                }
            }
            // Known-status update and the final pushSync run once after all chunks. This sends
            // whatever stayed below the 500-card threshold.
            val db = getCoreDatabase().awaitDatabaseReady()
            db.tagDao.updateKnownStatus()
            if (logger.config.minSeverity <= Severity.Info) {
                logger.processLog(
                    Severity.Info, logger.tag, null, "Doing pushSync to finish migration."
                )
            }
            getInstance().syncer.pushSync(true)
            getCoreDatabase().reportProgress(
            DataMigrationState.DONE, 1.0, cards, cb
        )
            if (logger.config.minSeverity <= Severity.Info) {
                logger.processLog(
                    Severity.Info, logger.tag, null, "Inserting missing card-word relations done, time taken: ${Clock.System.now() - timeMeter} for ${cards.size} cards"
                )
            }
        } finally {
            getInstance().syncer.unpause()
        }
    }
    /**
     * Calls markDeletedByCardId for each id, with a fresh nowMillis per id. An empty list does
     * nothing.
     */
    suspend fun refreshCardIds(cardIds: List<Long>) {
        for (id in cardIds) {
            val db = getCoreDatabase().awaitDatabaseReady()
            val now = getCoreDatabase().nowMillis
            db.mediaFileDao.markDeletedByCardId(now, id)
        }
    }

    /**
     * Converts the integer isTargetWord to a Boolean (any value above 0 is true) and lowercases
     * dictForm. All other fields are copied as stored.
     */
    private fun CardWordRelation.toCardWordRelation() = SerializableCardWordRelation(
        mod = mod,
        serverMod = serverMod,
        del = del,
        seedMod = seedMod,
        seedDel = seedDel,
        cardId = cardId,
        dictForm = dictForm.lowercase(),
        secondary = secondary,
        partOfSpeech = partOfSpeech,
        language = language,
        isTargetWord = isTargetWord > 0,
        occurrences = occurrences
    )

    /**
     * Unlike updateCardWords, this keeps the relation's own mod, serverMod, del and seed fields
     * rather than stamping new ones. Only dictForm is lowercased, and a sync is requested after
     * every call.
     */
    suspend fun insertRelation(rel: SerializableCardWordRelation) {
        val db = getCoreDatabase().awaitDatabaseReady()
        db.mediaFileDao
            .insertOrUpdate(
                mod = rel.mod,
                serverMod = rel.serverMod,
                del = rel.del,
                seedMod = rel.seedMod,
                seedDel = rel.seedDel,
                cardId = rel.cardId,
                dictForm = rel.dictForm.lowercase(),
                secondary = rel.secondary,
                partOfSpeech = rel.partOfSpeech,
                language = rel.language,
                isTargetWord = if (rel.isTargetWord) 1 else 0,
                occurrences = rel.occurrences
            )
        getInstance().syncer.requestSync()
    }
}

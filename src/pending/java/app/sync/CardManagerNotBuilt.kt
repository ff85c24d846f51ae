// Parts of the first commit's CardManager (CardManager.kt, .6, .9 and .10) that describe other data
// models than the app's database and the rest of the app, so they cannot stand in CardManager:
// - CardManager.kt: undo commands on an UndoManager.Action with an FSRS-style Card (stability,
//   difficulty, reps, state...), entry and note queries and a session user id; none of these exist.
// - CardManager.6: the search and add/update/reschedule operations in another vocabulary
//   (BaseManager, CardFilter, SearchTarget, NewCard, word/source repositories, a usage tracker);
//   CardManager.collectCards and reloadCards do these jobs on the real schema.
// - CardManager.9: unsuspend/reset/remove tasks written on a query DSL (where/update/set/commit,
//   selectOneWhere, insert) over ScheduledCard/HistoricalReview rows that no library here provides.
//   Its companion (field and word joining) and the remove job (CardDeleteTask) are in CardManager.
// - CardManager.10: a review updater on snake_case FSRS rows (queryCardQuery, queryReviewQuery);
//   the review job is ReviewScheduler's.
// - CardManager.7's task classes on a Task/TaskSpec/TaskDeadline framework, a card-info DAO and an
//   API object that the tree lacks; CardManager adds and edits cards through the undoable
//   CoreDatabase migrations CardPurgeTask and CardPushTask instead.
// Nothing in the tree calls these classes. They wait here, renamed so that they do not clash with
// CardManager.
package app.sync

import app.cash.sqldelight.async.coroutines.awaitAsOne
import co.touchlab.kermit.Logger
import kotlinx.coroutines.coroutineScope
import kotlin.time.Duration.Companion.seconds

/** Card operations and the undoable commands that change cards. */
class UndoCommandCardManager {

    private val sentenceWordsLoader = ::getSentenceWordsForInfos

    private val targetWordsLoader = ::getTargetWordsForInfos

    /** Saves the given infos one after another. */
    suspend fun saveInfos(infos: List<WordInfo>) = coroutineScope {
        // Saves run in list order, each finishing before the next; an exception stops the loop,
        // leaving earlier infos saved and later ones unsaved.
        for (info in infos) {
            saveInfo(info)
        }
    }

    class ReorderCardsCommand : UndoManager.Action() {

        /** Writes each card's position from [positions], matched to [cardIds] by index. */
        private suspend fun writePositions(positions: List<Long>, deckId: Long) {
            database.await().transaction {
                // zip stops at the shorter list, so extra ids or extra positions are silently
                // skipped. Each pair is (cardId, position).
                for (pair in cardIds.zip(positions)) {
                    database.await().cardQueries.updatePosition(deckId, pair.second, pair.first)
                }
            }
        }
    }

    class RemoveCardsCommand : UndoManager.Action() {

        private suspend fun removeCards() {
            // Card and entry are marked together in one transaction per call, so they change in
            // step.
            database.await().transaction {
                for (cardId in cardIds) {
                    database.await().cardQueries.markRemoved(session.userId, cardId)
                    database.await().entryQueries.markRemoved(session.userId, cardId)
                }
            }
        }

        private suspend fun restoreCards() {
            database.await().transaction {
                // Restoring takes no user id, unlike removal.
                for (cardId in cardIds) {
                    database.await().cardQueries.unmarkRemoved(cardId)
                    database.await().entryQueries.unmarkRemoved(cardId)
                }
            }
        }
    }

    class MoveCardCommand : UndoManager.Action() {

        private suspend fun writeCard(targetId: Long) {
            database.await().transactionWithResult {
                // The note moves only when linkedId is set, inside the same transaction as the
                // card update.
                linkedId?.let { database.await().noteQueries.move(targetId, it) }
                // Rebuilds the old card under the new target, keeping the version currently stored.
                val card = Card(
                    oldCard.id,
                    targetId,
                    database.await().cardQueries.selectById(oldCard.id).awaitAsOne().version,
                    oldCard.createdAt,
                    oldCard.updatedAt,
                    oldCard.dueAt,
                    oldCard.lastReviewedAt,
                    oldCard.front,
                    oldCard.back,
                    oldCard.hint,
                    oldCard.extra,
                    oldCard.introducedAt,
                    oldCard.introducedAt,
                    oldCard.stability,
                    oldCard.difficulty,
                    oldCard.elapsedDays,
                    oldCard.scheduledDays,
                    oldCard.reps,
                    oldCard.lapses,
                    oldCard.state,
                    oldCard.step,
                    oldCard.suspendedUntil,
                    oldCard.flags,
                    oldCard.tags,
                    oldCard.sourceId,
                    oldCard.sortIndex,
                    oldCard.groupIndex,
                    oldCard.ordinal,
                )
                database.await().cardQueries.update(card)
            }
        }
    }
}

class OperationsCardManager : BaseManager() {

    companion object

    private val logger = Logger(CoreScope.loggerConfig(), "Core - CardMgr")

    suspend fun searchCards(
        searchText: String,
        target: SearchTarget,
        wordIds: List<Long>,
        sourceIds: List<Long>,
        cardIds: List<Long>,
        groupName: String?,
        filter: CardFilter,
        days: Long,
        referenceTime: Long?
    ): Any? {
        val pattern = likeQuery(searchText)
        var selectedWordIds = wordIds
        var selectedSourceIds = sourceIds
        // Empty id lists are filled from the named group, if one is given
        if (groupName != null) {
            // Non-empty id lists passed in win over the group's ids.
            if (selectedWordIds.isEmpty()) {
                selectedWordIds = wordRepository().findWordIds(groupName, true)
            }
            if (selectedSourceIds.isEmpty()) {
                selectedSourceIds = sourceRepository().findSourceIds(groupName, true)
            }
        }
        val cardQueries = cardDatabase().database().cardQueries()
        // 86400000 ms = one day
        val cutoff = (referenceTime ?: cardDatabase().now()) - days * 86400000
        // Passed as 1 or 0, and only to the ALL query.
        val includesSource99 = if (selectedSourceIds.contains(99L)) 1 else 0
        // A SENTENCE search blanks the term pattern, a TARGET_WORD search blanks the sentence
        // pattern, and any other target passes the pattern to both.
        val termPattern = if (target == SearchTarget.SENTENCE) "" else pattern
        val sentencePattern = if (target != SearchTarget.TARGET_WORD) pattern else ""
        val query = when (filter) {
            CardFilter.ALL -> cardQueries.allCards(
                pattern, selectedWordIds, includesSource99, termPattern, sentencePattern, selectedSourceIds
            ) { value -> longOrMinusOne(value) }
            // KNOWN, LEARNING, NEW and the lesson filters take no source ids, so source ids filled
            // from the group affect only the other filters.
            CardFilter.KNOWN -> cardQueries.knownCards(termPattern, sentencePattern, pattern, selectedWordIds)
            CardFilter.LEARNING -> cardQueries.learningCards(termPattern, sentencePattern, pattern, selectedWordIds)
            CardFilter.NEW -> cardQueries.newCards(termPattern, sentencePattern, pattern, selectedWordIds)
            CardFilter.RECENTLY_ADDED -> cardQueries.recentlyAddedCards(
                cutoff, termPattern, sentencePattern, pattern, selectedWordIds, selectedSourceIds
            )
            CardFilter.RECENTLY_ADDED_NEW -> cardQueries.recentlyAddedNewCards(
                cutoff, termPattern, sentencePattern, pattern, selectedWordIds, selectedSourceIds
            )
            CardFilter.CARD_IDS -> cardQueries.cardsByIds(
                termPattern, sentencePattern, pattern, cardIds, selectedWordIds, selectedSourceIds
            )
            CardFilter.LESSONS_NEW -> cardDatabase().database().lessonQueries().newLessonCards(pattern, selectedWordIds)
            CardFilter.LESSONS_KNOWN -> cardDatabase().database().lessonQueries().knownLessonCards(pattern, selectedWordIds)
        }
        return query.awaitAsOne()
    }

    suspend fun reloadCard(card: NewCard): Long {
        return reloadCards(listOf(card))[0]
    }

    suspend fun updateCard(cardId: Long, value: Long) {
        updateCards(listOf(cardId), value)
    }

    suspend fun addCard(entry: Pair<NewCard, *>, primaryFlag: Boolean): Long {
        return addCards(listOf(entry), primaryFlag)[0]
    }

    suspend fun updateCards(cardIds: List<Long>, value: Long) {
        val operation = UpdateCardsOperation(cardDatabase(), cardIds, value)
        operation.execute()
        // Listeners are refreshed only after the operation has executed.
        cardChangeNotifier().refresh()
    }

    suspend fun rescheduleCard(cardId: Long, value: Long) {
        rescheduleCards(listOf(cardId), value)
    }

    suspend fun addCards(
        entries: List<Pair<NewCard, *>>,
        primaryFlag: Boolean,
        secondaryFlag: Boolean = false
    ): Array<Long> {
        // Each word is tracked before the insert runs.
        if (usageTracker().isEnabled()) {
            for (entry in entries) {
                val tracker = usageTracker()
                val words = wordRepository()
                val word = words.getWord(entry.first.wordId())
                tracker.trackWordAdded(word.text())
            }
        }
        val operation = AddCardsOperation(cardDatabase(), entries, primaryFlag, secondaryFlag)
        operation.execute()
        cardChangeNotifier().refresh()
        // With tracking enabled, entries must be non-empty: the summary reads entries[0] after the
        // cards are already added.
        if (!usageTracker().isEnabled()) {
            return operation.resultIds()
        }
        val tracker = usageTracker()
        val words = wordRepository()
        val word = words.getWord(entries[0].first.wordId())
        tracker.trackWordsAdded(word.text(), entries.size)
        return operation.resultIds()
    }

    suspend fun rescheduleCards(cardIds: List<Long>, value: Long) {
        val operation = RescheduleCardsOperation(cardDatabase(), cardIds, value)
        operation.execute()
        cardChangeNotifier().refresh()
    }
}

class OrmCardManager(
    private val db: CoreDatabase) : BaseRepository(db) {

    private class CardUnsuspendTask(
        database: CoreDatabase,
        val cardIds: List<Long>,
        val time: Long): CoreDatabase.Migration(database) {
        // The suspended values before run(), for rollback.
        private var prevValues: List<Long> = emptyList()

        override suspend fun run() {
            val time = db.getNowMillis()
            
            prevValues = cardIds.map { cardId ->
                db.awaitDatabaseReady().cardQueries
                    .suspendedById(cardId)
                    .awaitAsOne()
            }
            
            transacter.await().transaction {
                cardIds.forEach { cardId ->
                    db.awaitDatabaseReady().where<ScheduledCard>(
                        ScheduledCard::id equal cardId
                    ).update()
                        .set(ScheduledCard::suspended to 0L)
                        .set(ScheduledCard::lastModified to time)
                        .set(ScheduledCard::cacheBuried to 0)
                        .commit()
                }
            }
        }
        
        override suspend fun rollback() {
            val time = db.getNowMillis()
            
            transacter.await().transaction {
                cardIds.forEachIndexed { idx, cardId ->
                    db.awaitDatabaseReady().where<ScheduledCard>(
                        ScheduledCard::id equal cardId
                    ).update()
                        .set(ScheduledCard::suspended to prevValues[idx])
                        .set(ScheduledCard::lastModified to time)
                        .set(ScheduledCard::cacheBuried to 0)
                        .commit()
                }
            }
        }
    }
    
    private class CardResetTask(
        database: CoreDatabase,
        val cardIds: List<Long>,
        val time: Long): CoreDatabase.Migration(database) {
        // The cards as they were before run(), for rollback.
        private var prevCards: List<ScheduledCard?> = emptyList()

        override suspend fun run() {
            val time = db.getNowMillis()
            
            prevCards = cardIds.map { cardId ->
                db.awaitDatabaseReady().selectOneWhere<ScheduledCard>(
                    ScheduledCard::id equal cardId
                )
            }
            
            transacter.await().transaction {
                cardIds.forEach { cardId ->
                    db.awaitDatabaseReady().where<ScheduledCard>(
                        ScheduledCard::id equal cardId
                    ).update()
                        .set(ScheduledCard::repetitions to 0L)
                        .set(ScheduledCard::lastReview to null)
                        .set(ScheduledCard::nextReview to null)
                        .set(ScheduledCard::lastModified to time)
                        .set(ScheduledCard::cacheStatus to CardStatus.New)
                        .commit()
                }
            }
        }
        
        override suspend fun rollback() {
            val time = db.getNowMillis()
            transacter.await().transaction {
                cardIds.forEachIndexed { idx, cardId ->
                    val prev = prevCards[idx] ?: return@forEachIndexed
                    db.awaitDatabaseReady().where<ScheduledCard>(
                        ScheduledCard::id equal cardId
                    ).update()
                        .set(ScheduledCard::repetitions to prev.repetitions)
                        .set(ScheduledCard::lastReview to prev.lastReview)
                        .set(ScheduledCard::nextReview to prev.nextReview)
                        .set(ScheduledCard::lastModified to time)
                        .set(ScheduledCard::cacheStatus to prev.cacheStatus)
                        .commit()
                }
            }
        }
    }
    
    private class RemoveCards(
        database: CoreDatabase,
        val cardIds: List<Long>,
    ): CoreDatabase.Migration(database) {
        // The cards and their reviews as they were before run() deleted them, for rollback.
        private var cards: List<ScheduledCard> = emptyList()
        private var prevReviews: List<List<HistoricalReview>> = emptyList()

        override suspend fun run() {
            cards = cardIds.mapNotNull { cardId ->
                db.awaitDatabaseReady().selectOneWhere<ScheduledCard>(
                    ScheduledCard::id equal cardId
                )
            }
            prevReviews = cardIds.map { db.review.cardReviews(it) }

            transacter.await().transaction {
                cardIds.forEach { cardId ->
                    val reviewIds = db.review.cardReviews(cardId)
                    
                    db.awaitDatabaseReady().where<HistoricalReview>(
                        HistoricalReview::id)
                        .whereAnyOf(HistoricalReview::id) { reviewIds.any(it) }
                        .delete()
                        .commit()

                    db.awaitDatabaseReady().where<ScheduledCard>(
                        ScheduledCard::id).whereAnyOf(
                            ScheduledCard::id) { cardIds.any(it) }
                        .delete()
                        .commit()
                }
            }
        }
        
        override suspend fun rollback() {
            transacter.await().transaction {
                cards.forEach { card ->
                    db.awaitDatabaseReady().insert(card)
                }
                
                prevReviews.forEach { card ->
                    card.forEach { review ->
                        db.awaitDatabaseReady().insert(review)
                    }
                }
            }
        }
    }
}

class FsrsCardManager : BaseManager() {

    private val logger = Logger(loggerConfig, "Core - CardMgr")

    /**
     * Migration that applies a review to a card's scheduling and reverts it on rollback.
     */
    class ReviewUpdater(
        database: CoreDatabase,
        private val cardId: Long,
        private val dueDate: Long,
        private val interval: Long,
        private val easeFactor: Double,
        private val stability: Double,
        private val difficulty: Double,
        private val retrievability: Double,
        private val date: Long,
        private val reviewType: ReviewType,
        private val lastInterval: Double
    ) : CoreDatabase.Migration(database) {

        // Set by run() and read by rollback(); calling rollback() before run() would throw because
        // the lateinit property is still unset.
        private lateinit var oldCard: Card
        private var lastId: Long? = null

        override suspend fun run() {
            // Re-read on every run, so a repeated run restores the card as it stood just before
            // that run.
            oldCard = deferredDatabase.await().queryCardQuery().fetchScheduledCard(cardId).awaitAsOne()

            // Increment the review count only if the card was not already reviewed on this date AND it is not in a lapsed state.
            val newReviewCount = if (oldCard.last_review != date && oldCard.lapse_count <= 0)
                oldCard.review_count.inc() else oldCard.review_count

            // Increment the pass count only if the card is a pass AND the card was not already reviewed on this date AND it is not in a lapsed state.
            val newPassCount = if (reviewType == ReviewType.PASS && (oldCard.last_review != date && oldCard.lapse_count <= 0))
                oldCard.pass_count.inc() else oldCard.pass_count

            // Increment the fail count only if the card is a fail AND the card is not in a lapsed state.
            val newFailCount = if (reviewType == ReviewType.FAIL && oldCard.lapse_count <= 0)
                oldCard.fail_count.inc() else oldCard.fail_count

            // If the card is a fail, increment the lapse count else reset it.
            val newLapseCount = if (reviewType == ReviewType.FAIL) oldCard.lapse_count.inc() else 0L

            // Pre-review lapse count, stored with the review row rather than the updated value.
            val lapseCount = oldCard.lapse_count
            val time = database.getNowMillis()

            // Insert the review details, or, if the ID is set already, just mark that review modified.
            val id = lastId
            // lastId survives between runs, so a repeated run marks the review it already inserted
            // as modified instead of inserting a second review row.
            if (id == null) {
                lastId = database.nextUniqueTimestamp()
                deferredDatabase.await().queryReviewQuery().insertReviewNoServer(
                    lastId, time, date, stability, retrievability, cardId, dueDate, lastInterval, reviewType.value, lapseCount
                )
            } else {
                deferredDatabase.await().queryReviewQuery().markModified(time, id)
            }

            // Update the scheduling for the card.
            deferredDatabase.await().queryCardQuery().updateScheduling(
                time, interval, easeFactor, difficulty, date, newReviewCount, newPassCount, newFailCount, newLapseCount, cardId
            )
        }

        override suspend fun rollback() {
            val time = database.getNowMillis()
            println("2138 - review revert, db instance: ${database.dbInstance().hashCode()}")
            // Card restore and review marking share one transaction, so neither is applied alone.
            deferredDatabase.await().transaction {
                val db = deferredDatabase.await()
                // Restore the card's scheduling back to its state before the review.
                db.queryCardQuery().updateScheduling(
                    time, oldCard.interval, oldCard.easeFactor, oldCard.difficulty, oldCard.last_review,
                    oldCard.review_count, oldCard.pass_count, oldCard.fail_count, oldCard.lapse_count, oldCard.id)
                // The review row is only marked modified, not removed, and only when run()
                // inserted one.
                lastId?.let { db.queryReviewQuery().markModified(time, it) }
            }
        }
    }
}

class TaskCardManager : BaseRepository() {

    /**
     * Saves [cards] to the card database.
     */
    private class CardReadTask(scope: CoreScope, val cards: List<CardInfo>): Task<Unit>(
        TaskSpec(
            "CardReadTask",
            "Core - CardReaderORM",
            TaskDeadline(30.seconds, true)
        ),
        scope
    ) {
        override suspend fun run() {
            db.cardInfoDao().saveCards(cards)
        }

    }

    /**
     * Writes [cards] to the card database and hands them to the API.
     */
    private inner class CardUpdateTask(
        scope: CoreScope,
        private val cards: List<CardInfo>,
        private val wordsForCards: List<Int>? = null,
        private val textsForCards: List<String>? = null,
        private val audioForCards: List<String>? = null
    ): Task<Array<Long>>(
        TaskSpec(
            "CardUpdateTask",
            "Core - CardUpdateORM",
            TaskDeadline(30.seconds, true)
        ),
        scope
    ) {
        /**
         * Cards are stored locally before the API call, so they stay saved even if the call
         * throws.
         */
        override suspend fun run(): Array<Long> {
            db.cardInfoDao().saveCards(cards)
            return api.processCards(
                cards,
                if (!textsForCards.isNullOrEmpty()) textsForCards else null,
                if (!audioForCards.isNullOrEmpty()) audioForCards else null,
                wordsForCards
            )
        }
    }

    /**
     * Writes [cards] to the card database and pushes them to the API.
     */
    class CardPushTask(
        scope: CoreScope,
        private val cards: List<CardInfo>,
        private val wordsForCards: List<Int>? = null,
    ): Task<Unit>(
        TaskSpec(
            "CardPushTask",
            "Core - CardUpdatePushORM",
            TaskDeadline(30.seconds, true)
        ),
        scope
    ) {
        override suspend fun run() {
            // Cards are stored before the push, so a failing push still leaves them in the
            // database.
            db.cardInfoDao().saveCards(cards)
            api.updateCards(cards, wordsForCards)
        }
    }
}

package app.sync

import app.cash.sqldelight.async.coroutines.awaitAsOne
import co.touchlab.kermit.Logger

class CardManager : BaseManager() {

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

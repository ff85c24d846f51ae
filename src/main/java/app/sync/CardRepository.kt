package app.sync

import app.cash.sqldelight.async.coroutines.awaitAsOne

/** The card writes of the review scheduler (ReviewScheduler). */
object CardRepository {

    /** The words a card holds (its words column). */
    fun parseWords(words: String) = CardManager.splitCardWords(words)

    /**
     * One answer to a card, undoable: run stores the review row and the card's new schedule,
     * rollback puts the card back as it stood and deletes the review row. The review keeps the
     * card's lapse count from before the answer.
     */
    class SaveReview(
        database: CoreDatabase,
        private val cardId: Long,
        private val deckId: Long,
        private val due: Long,
        private val interval: Double,
        private val elapsed: Double,
        private val factor: Double,
        private val lastFactor: Double,
        private val day: Long,
        private val reviewType: ReviewType,
        private val duration: Double,
    ) : CoreDatabase.Migration(database) {
        private lateinit var oldCard: Card
        private var reviewId: Long? = null

        /** Queues the answer on the database's undo list and runs it. */
        suspend fun execute() {
            enqueue()
        }

        override suspend fun run() {
            val db = scope.await()
            oldCard = db.lessonDao.selectCardsByKey(cardId).awaitAsOne()
            // A second answer on the same day, or an answer to a lapsed card, is not counted again.
            val counted = oldCard.lastReview != day && oldCard.lapseCount <= 0L
            val reviewCount = if (counted) oldCard.reviewCount + 1 else oldCard.reviewCount
            val passCount = if (reviewType == ReviewType.PASS && counted) oldCard.passCount + 1 else oldCard.passCount
            val failCount =
                if (reviewType == ReviewType.FAIL && oldCard.lapseCount <= 0L) oldCard.failCount + 1 else oldCard.failCount
            val lapseCount = if (reviewType == ReviewType.FAIL) oldCard.lapseCount + 1 else 0L
            val time = database.nowMillis
            db.transaction {
                // A repeated run revives the review row it already wrote instead of adding another.
                val id = reviewId
                if (id == null) {
                    reviewId = database.nextUniqueTimestamp()
                    db.materialDao.insertReviewNoServerCall(
                        reviewId, time, day, interval, factor, cardId, deckId, duration,
                        reviewType.value.toLong(), oldCard.lapseCount,
                    )
                } else {
                    db.materialDao.markModified(time, id)
                }
                db.lessonDao.updateCardScheduling(
                    time, due, due, interval, factor, day, reviewCount, passCount, failCount, lapseCount, cardId,
                )
            }
        }

        override suspend fun rollback() {
            val db = scope.await()
            val time = database.nowMillis
            db.transaction {
                db.lessonDao.updateCardScheduling(
                    time, oldCard.due, oldCard.balancedDue, oldCard.interval, oldCard.factor, oldCard.lastReview,
                    oldCard.reviewCount, oldCard.passCount, oldCard.failCount, oldCard.lapseCount, oldCard.id,
                )
                reviewId?.let { db.materialDao.deleteReview(time, it) }
            }
        }
    }
}

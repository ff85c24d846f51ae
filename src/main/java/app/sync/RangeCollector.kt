package app.sync

import app.cash.sqldelight.SuspendingTransactionWithoutReturn
import kotlinx.coroutines.Deferred

/** A change to a batch of cards (a CoreDatabase.Migration): the collectors below are its bodies. */
interface CardBatchTask {
    val cardIds: List<Long>
    /** The database, once ready (CoreDatabase.Migration.scope). */
    val databaseDeferred: Deferred<Database>
    /** The value the cards get: the new card type or deck id. */
    val time: Long
}

class RangeCollector(
    private val owner: CardBatchTask,
    private val range: List<Long>,
    private val time: Long
) : suspend (SuspendingTransactionWithoutReturn) -> Unit {

    override suspend fun invoke(scope: SuspendingTransactionWithoutReturn) {
        // Each card id is paired with the value at the same position in range.
        for (entry in owner.cardIds.zip(range)) {
            val dao = owner.databaseDeferred.await()
            dao.lessonDao.updateCardType(time, entry.second, entry.first)
        }
    }
}

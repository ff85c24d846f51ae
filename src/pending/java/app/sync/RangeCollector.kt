package app.sync

import app.cash.sqldelight.SuspendingTransactionWithoutReturn

class RangeCollector(
    private val owner: CardResetTask,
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

/*
 * Inside a transaction, updates each card in owner.cardIds through updateCardDeck, passing
 * startTime and owner.time.
 */
package app.sync

import app.cash.sqldelight.SuspendingTransactionWithoutReturn

class DelayedSourceCollector(
    private val owner: CardBatchTask,
    private val startTime: Long
) : suspend (SuspendingTransactionWithoutReturn) -> Unit {

    override suspend fun invoke(scope: SuspendingTransactionWithoutReturn) {
        for (value in owner.cardIds) {
            // Suspends until the database is ready, awaiting it again for each card.
            val dao = owner.databaseDeferred.await()
            dao.lessonDao.updateCardDeck(startTime, owner.time, value)
        }
    }
}

/*
 * Inside a transaction, inserts each card of owner.oldCards through lessonDao.insertCard, one at a
 * time.
 */
package app.sync

import app.cash.sqldelight.SuspendingTransactionWithoutReturn
import app.sync.CardManager.CardPushTask

class OldCardsCollector(
    private val owner: CardPushTask
) : suspend (SuspendingTransactionWithoutReturn) -> Unit {

    override suspend fun invoke(scope: SuspendingTransactionWithoutReturn) {
        for (card in owner.oldCards) {
            // Suspends until owner.scope yields the database.
            val dao = owner.scope.await()
            dao.lessonDao.insertCard(card)
        }
    }
}

package app.sync

import storage.WriteScope

class OldCardsCollector(
    private val owner: CardPushTask
) : suspend (WriteScope) -> Unit {

    override suspend fun invoke(scope: WriteScope) {
        for (card in owner.oldCards) {
            // Suspends until the database is available; once completed, each await returns at
            // once.
            val dao = owner.databaseDeferred.await()
            dao.lessonDao.insertCard(card)
        }
    }
}

package app.sync

import storage.WriteScope

class DelayedSourceCollector(
    private val owner: CardUnsuspendTask,
    private val startTime: Long
) : suspend (WriteScope) -> Unit {

    override suspend fun invoke(scope: WriteScope) {
        for (value in owner.cardIds) {
            val dao = owner.databaseDeferred.await()
            // Every card gets the same startTime and owner.time pair.
            dao.lessonDao.updateCardDeck(startTime, owner.time, value)
        }
    }
}

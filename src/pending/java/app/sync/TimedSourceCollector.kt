package app.sync

import storage.WriteScope

class TimedSourceCollector(
    private val owner: CardResetTask,
    private val startTime: Long
) : suspend (WriteScope) -> Unit {

    override suspend fun invoke(scope: WriteScope) {
        for (value in owner.cardIds) {
            val dao = owner.databaseDeferred.await()
            // Every card gets the same startTime and owner.time pair.
            dao.lessonDao.updateCardType(startTime, owner.time, value)
        }
    }
}

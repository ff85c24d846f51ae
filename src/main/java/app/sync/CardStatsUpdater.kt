/*
 * For each card info, this code makes sure the card has an id, records its word relations, then
 * inserts the card row. cardIds and the per-card word lists are read by the same position as
 * infos. Each word list may be null or shorter than infos, and a missing entry counts as empty.
 * newInfos are recorded with the flag false and the oldInfos lists with the flag true. The stored
 * words column is built from extraInfos.
 */
package app.sync

import app.cash.sqldelight.SuspendingTransactionWithoutReturn
import app.sync.CardManager.CardPurgeTask

internal class CardStatsUpdater(
    private val purgeTask: CardPurgeTask,
    private val manager: CardManager
) {
    public suspend fun invokeWith(stream: SuspendingTransactionWithoutReturn) {
        // The position is counted by hand and advanced only at the end of the loop body, so the
        // infos, cardIds and word lists stay aligned.
        var index = 0
        var database: Database
        for (info in purgeTask.infos) {
            // Only empty slots receive a timestamp id, so ids already set by earlier steps are
            // kept.
            if (purgeTask.cardIds[index] == null) {
                purgeTask.cardIds[index] = manager.getCoreDatabase().nextUniqueTimestamp()
            }
            var extras = purgeTask.extraInfos
            // The local name oldInfos holds extraInfos entries. These are what get joined into the
            // card's words column below.
            val oldInfos = extras?.getOrNull(index) ?: emptyList()
            val newInfos = purgeTask.newInfos?.getOrNull(index) ?: emptyList()
            val wordInfos = purgeTask.oldInfos?.getOrNull(index) ?: emptyList()
            for (newInfo in newInfos) {
                val map = manager.getCardWordRelationMgr()
                map.updateCardWords(
                    purgeTask.cardIds[index] ?: manager.getCoreDatabase().nextUniqueTimestamp(),
                    newInfo.dictForm,
                    newInfo.secondary,
                    newInfo.partOfSpeech,
                    manager.getReviewScheduler2().buildCardInfo(info.deckId).lang,
                    false,
                    newInfo.occurrences.toLong()
                )
            }
            // The oldInfos lists from purgeTask are passed with the flag true, while newInfos
            // above use false. Each call carries that word's occurrence count.
            for (oldInfo in wordInfos) {
                val map = manager.getCardWordRelationMgr()
                map.updateCardWords(
                    purgeTask.cardIds[index] ?: manager.getCoreDatabase().nextUniqueTimestamp(),
                    oldInfo.dictForm,
                    oldInfo.secondary,
                    oldInfo.partOfSpeech,
                    manager.getReviewScheduler2().buildCardInfo(info.deckId).lang,
                    true,
                    oldInfo.occurrences.toLong()
                )
            }
            database = purgeTask.scope.await()
            // startTime fills both time arguments. The fixed 0L and null fill the last two
            // columns.
            database.lessonDao
                .insertCard(
                    purgeTask.cardIds[index],
                    purgeTask.startTime,
                    info.deckId,
                    info.typeId,
                    purgeTask.startTime,
                    info.fields[0],
                    info.fields[1],
                    CardManager.joinCardFields(info.fields.subList(2, info.fields.size)),
                    CardManager.joinCardWords(oldInfos),
                    0L,
                    null
                )
            index++
        }
    }
}

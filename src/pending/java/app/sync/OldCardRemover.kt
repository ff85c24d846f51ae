package app.sync

import app.cash.sqldelight.SuspendingTransactionWithoutReturn

internal class OldCardRemover(private val cardTask: CardPushTask) {
    public suspend fun invokeWith(stream: SuspendingTransactionWithoutReturn) {
        // zip stops at the shorter of infos and oldCards, so extra entries in either are skipped;
        // index also selects from extraInfos.
        cardTask.infos.zip(cardTask.oldCards).forEachIndexed { index, (info, old) ->
            val oldInfos = cardTask.extraInfos?.getOrNull(index) ?: emptyList()
            // Copy of the old card with the new deck, type and fields; all other columns are kept
            val cardId = old.copy(
                lastReviewTime = cardTask.now,
                initialInterval = -1L,
                deckId = info.deckId,
                type = info.typeId,
                fieldM = info.fields[0],
                fieldR = info.fields[1],
                extraFields = CardManager.joinCardFields(info.fields.subList(2, info.fields.size)),
                relatedDicts = CardManager.joinCardWords(oldInfos)
            )
            val dbInfo = cardTask.pending.await() as Database
            dbInfo.lessonDao.insertCardCopy(cardId)
        }
    }
}

/*
 * For each info paired with its old card, this code builds a copy of the old card row carrying the
 * new deck, type, fields and words. The copy is stamped with startTime as its modification time
 * and -1 as its server modification value, then stored through insertCard.
 */
package app.sync

import app.cash.sqldelight.SuspendingTransactionWithoutReturn
import app.sync.CardManager.CardPushTask

internal class OldCardRemover(private val cardTask: CardPushTask) {
    public suspend fun invokeWith(stream: SuspendingTransactionWithoutReturn) {
        // zip stops at the shorter of infos and oldCards, so any extra entries in the longer list
        // are skipped.
        cardTask.infos.zip(cardTask.oldCards).forEachIndexed { index, (info, old) ->
            val oldInfos = cardTask.extraInfos?.getOrNull(index) ?: emptyList()
            // Copy of the old card with the new deck, type and fields; all other columns are kept
            val cardId = old.copy(
                mod = cardTask.startTime,
                serverMod = -1L,
                deckId = info.deckId,
                cardTypeId = info.typeId,
                primaryField = info.fields[0],
                secondaryField = info.fields[1],
                fields = CardManager.joinCardFields(info.fields.subList(2, info.fields.size)),
                words = CardManager.joinCardWords(oldInfos)
            )
            val dbInfo = cardTask.scope.await()
            dbInfo.lessonDao.insertCard(cardId)
        }
    }
}

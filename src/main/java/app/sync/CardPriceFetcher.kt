/*
 * For each imported card pair, this code settles the card's id in the shared cardIds array and,
 * when needed, inserts a new card row through insertFetched. The replace and silent flags decide
 * whether an existing card is looked up first. Position i in cardPairs and position i in cardIds
 * refer to the same card, so cardIds must be at least as long as cardPairs.
 */
package app.sync

import app.cash.sqldelight.SuspendingTransactionWithoutReturn
import app.cash.sqldelight.async.coroutines.awaitAsOneOrNull
import app.sync.CardManager.CardFlagUpdate

internal class CardPriceFetcher(private val flagUpdate: CardFlagUpdate) {
    public suspend fun invokeWith(stream: SuspendingTransactionWithoutReturn) {
        flagUpdate.cardPairs.forEachIndexed { index, pair ->
            var database: Database
            val card: CardInfo = pair.first
            val importInfo: CardImportInfo = pair.second
            // With either flag set, the card's first two fields are used to look up an existing
            // card before deciding whether to insert.
            if (flagUpdate.replace || flagUpdate.silent) {
                // Look for an existing card with the same first two fields before inserting
                database = flagUpdate.scope.await()
                // fields must hold at least two entries, so indexes 0 and 1 are read here and
                // again in insertFetched.
                val id = database.lessonDao.selectSortOrder(card.fields[0], card.fields[1])
                val cardId: Long? = id.awaitAsOneOrNull()
                // No match means the card is new: it gets a fresh timestamp id and is inserted.
                // The id is written before insertFetched runs because insertFetched reads it back
                // from cardIds[index].
                if (cardId == null) {
                    flagUpdate.cardIds[index] = flagUpdate.database.nextUniqueTimestamp()
                    val pendingDb: Database = flagUpdate.scope.await()
                    insertFetched(pendingDb, card, importInfo, index)
                } else {
                    // On a match, only silent mode adopts the existing id. In replace mode,
                    // cardIds[index] is left as it was and nothing is inserted.
                    if (flagUpdate.silent) {
                        flagUpdate.cardIds[index] = cardId
                    }
                }
            } else {
                // With neither flag set, every pair gets a new id and a new row, without checking
                // for duplicates.
                flagUpdate.cardIds[index] = flagUpdate.database.nextUniqueTimestamp()
                database = flagUpdate.scope.await()
                insertFetched(database, card, importInfo, index)
            }
        }
    }

    /**
     * Writes one card row from cardIds[index], startTime, the card's fields and the import
     * scheduling data. Fields after the first two are joined into a single value, for example five
     * fields yield fields[2..4].
     */
    private suspend fun insertFetched(
        database: Database,
        card: CardInfo,
        importInfo: CardImportInfo,
        index: Int
    ) {
        database.lessonDao.insertCardWithFactor(
            flagUpdate.cardIds[index],
            flagUpdate.startTime,
            card.deckId,
            card.typeId,
            flagUpdate.startTime,
            card.fields[0],
            card.fields[1],
            CardManager.joinCardFields(card.fields.subList(2, card.fields.size)),
            CardManager.joinCardWords(importInfo.words),
            importInfo.due,
            importInfo.due,
            importInfo.interval
        )
    }
}

package app.sync

import app.cash.sqldelight.async.coroutines.awaitAsOne
import co.touchlab.kermit.Logger

public class CardManager : BaseRepository() {
    private val logger = Logger(CoreScope.loggerConfig(), "Core - CardMgr")

    // Inserts the given cards and keeps their ids so that rollback can delete them again.
    private class CardFlagUpdate(
        database: CoreDatabase,
        private val infos: List<CardInfo>,
        private val replace: Boolean,
        private val silent: Boolean,
    ) : CoreDatabase.Migration(database) {
        // Assigned only by run, so rollback must not run before run.
        public lateinit var cardIds: Array<Long?>

        override suspend fun run() {
            // One slot per info, in the same order; slots for inserts never reached stay null and
            // rollback skips them.
            cardIds = arrayOfNulls(infos.size)
            scope.await().transaction {
                val queries = scope.await().lessonDao
                infos.forEachIndexed { index, info ->
                    cardIds[index] = queries.insertCard(info, replace, silent)
                }
            }
        }

        override suspend fun rollback() {
            for (cardId in cardIds) {
                if (cardId != null) {
                    scope.await().lessonDao.deleteById(cardId)
                }
            }
        }
    }

    private inner class CardPurgeTask(
        database: CoreDatabase,
        val infos: List<CardInfo>,
        val extraInfos: List<CardInfo>? = null,
        val oldInfos: List<CardInfo>? = null,
        val newInfos: List<CardInfo>? = null,
    ) : CoreDatabase.Migration(database) {
        /**
         * Sized when the task is built, so ids from an earlier run stay until they are
         * overwritten.
         */
        public val cardIds: Array<Long?> =
            arrayOfNulls(
                infos.size
            )

        override suspend fun run() {
            scope.await().transaction {
                val queries = scope.await().lessonDao
                infos.forEachIndexed { index, info ->
                    cardIds[index] = queries.insertCard(info)
                }
            }
        }

        override suspend fun rollback() {
            for (cardId in cardIds) {
                if (cardId != null) {
                    scope.await().lessonDao.deleteById(cardId)
                }
            }
        }
    }

    // Deletes the given cards and their linked data; rollback restores the removed rows.
    public class CardDeleteTask(
        database: CoreDatabase,
        val infos: List<CardInfo>,
        val extraInfos: List<CardInfo>? = null,
    ) : CoreDatabase.Migration(database) {
        // Rows read before the deletion, written back by rollback.
        private var deletedCards: List<CardRow>? = null

        override suspend fun run() {
            // Rows are read before deleting so rollback can restore them; a null id or a missing row
            // fails here, before anything is deleted.
            deletedCards = infos.map { info ->
                scope.await().lessonDao.selectById(info.id!!).awaitAsOne()
            }
            scope.await().transaction {
                val queries = scope.await().lessonDao
                for (info in infos) {
                    queries.deleteById(info.id!!)
                }
            }
            // These reads run before deleteForCards, so they still see the links of the deleted
            // cards.
            val secondaryCards = database.managers.cardManager.fetchSecondaryCards(infos.map { it.id!! })
            val primaryCards = database.managers.cardManager.fetchPrimaryCards(infos.map { it.id!! })
            // Ids were already forced non-null above, so nothing is dropped here.
            database.managers.cardLinkManager.deleteForCards(infos.mapNotNull { it.id })
            scope.await().transaction {
                val queries = scope.await().lessonDao
                for (card in primaryCards) {
                    queries.updateCard(card)
                }
                for (card in secondaryCards) {
                    queries.updateCard(card)
                }
            }
        }

        /**
         * Only card rows come back; removed links and the updates made by run stay.
         */
        override suspend fun rollback() {
            scope.await().transaction {
                val queries = scope.await().lessonDao
                deletedCards?.forEach { queries.restoreCard(it) }
            }
        }
    }

    companion object
}

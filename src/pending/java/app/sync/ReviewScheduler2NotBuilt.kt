// A second reading of ReviewScheduler2's three deck migrations (the first commit's
// app/sync/ReviewScheduler2.kt), written against an observer base (ObserveValueF, ObserveValueFAll2 with
// invokeWith/invokeRemoval/invokeUpload, databaseAsync) and deck queries (upsertDeckStats, syncStudyTime,
// markUploadedStudyTime) that the app's database and CoreDatabase do not have. ReviewScheduler2 does
// these jobs as CoreDatabase.Migration classes (InfoLoader, BatchInfoLoader, CardIdLoader). Nothing
// calls this holder; it waits here, renamed so that it does not clash with ReviewScheduler2.
package app.sync

import app.cash.sqldelight.SuspendingTransactionWithoutReturn
import app.cash.sqldelight.async.coroutines.awaitAsOne

class ReviewScheduler2Observers {
    // 自定义卡组信息加载
    class InfoLoader(val info: DeckInfo,
                     val deckId: Long,
                     var cachedValue: Long?,
                     ) : ObserveValueF<Any?>() {

        /**
         * Writes the deck's stats row through upsertDeckStats, passing cachedValue as its id (null
         * until a first run has stored one), with the name, language, icon, new-card limits and
         * per-weekday factors taken from info and info.schedule.
         */
        override suspend fun invokeWith(scope: SuspendingTransactionWithoutReturn) {
            databaseAsync.await().wordDao.upsertDeckStats(
                id = cachedValue, deckId = deckId,
                lang = info.lang,
                name = info.name,
                icon = info.icon,
                newMax = info.newMax,
                newBatchSize = info.newBatchSize,
                newGraduateCount = info.newGraduateCount,
                retention10 = info.schedule.retention10,
                factorFri = info.schedule.factorFri,
                factorSat = info.schedule.factorSat,
                factorMon = info.schedule.factorMon,
                factorSun = info.schedule.factorSun,
                factorTue = info.schedule.factorTue,
                factorWed = info.schedule.factorWed
            )

            // Read only after the upsert, so the stored row id is the one that write produced; a
            // later invokeWith passes it back as id and targets that same row.
            cachedValue = databaseAsync.await().tagDao.getLastInsertRowId().awaitAsOne()
        }
    }


    // 多个自定义卡组信息加载
    class BatchInfoLoader(val infos: List<DeckInfo>,
                          ) : ObserveValueFAll2(infos, null)
    {
        /**
         * Writes each deck in oldDecks back through upsertDeck as it stands, with none of the
         * fields from infos.
         */
        override suspend fun invokeRemoval(scope: SuspendingTransactionWithoutReturn) {
            for (deck in oldDecks) {
                databaseAsync.await().wordDao.upsertDeck(deck)
            }
        }

        override suspend fun invokeWith(scope: SuspendingTransactionWithoutReturn) {
            // 新的卡组信息与旧卡组按顺序一一对应
            for (entry in infos zip oldDecks) {
                val info = entry.first
                // copy keeps every other field of the old deck. Each written deck gets the same
                // deckId and a serverId of -1L, with its name, icon, language, limits and schedule
                // factors taken from the paired info.
                entry.second.copy(
                    deckId = deckId, serverId = -1L, name = info.name, icon = info.icon,
                    lang = info.lang,
                    retention10 = info.schedule.retention10,
                    factorFri = info.schedule.factorFri,
                    factorSat = info.schedule.factorSat,
                    factorMon = info.schedule.factorMon,
                    factorSun = info.schedule.factorSun,
                    factorTue = info.schedule.factorTue,
                    factorWed = info.schedule.factorWed,
                    newMax = info.newMax,
                    newBatchSize = info.newBatchSize,
                    newGraduateCount = info.newGraduateCount
                ).run { databaseAsync.await().wordDao.upsertDeck(this) }
            }

        }
    }

    class CardIdLoader(val deckId: Long,
                       val cardId: Long,
                       )
        : ObserveValueF<Any?>() {

        /**
         * First syncs the study time for this deck and card pair, then marks the card deleted
         * under the same deckId and cardId.
         */
        override suspend fun invokeWith(scope: SuspendingTransactionWithoutReturn) {
            val db = databaseAsync.await()
            // 研究时间
            db.wordDao.syncStudyTime(deckId, cardId)
            databaseAsync.await().lessonDao.markCardsDeleted(deckId, cardId)
        }

        override suspend fun invokeUpload(scope: SuspendingTransactionWithoutReturn) {
            val db = databaseAsync.await()
            // The local name shadows the member; on the right it still means the member, because a
            // local is not in scope in its own initializer.
            val cardWordRelations = cardWordRelations.selectForUpload()
            db.wordDao.markUploadedStudyTime(cardWordRelations, cardId)

            // Undoes the deletion by cardId alone, while the write above also uses deckId.
            databaseAsync.await().lessonDao.undeleteDeckCards(cardId)
        }
    }
}

package app.sync

import app.cash.sqldelight.async.coroutines.awaitAsOne
import co.touchlab.kermit.Logger

class CardManager(
    private val db: CoreDatabase) : BaseRepository(db) {
    private val logger = Logger(CoreScope.loggerConfig(), "Core - CardMgr")
    
    companion object {
        fun splitCardFields(fieldsRaw: String): List<String> {
            return fieldsRaw.split(*charArrayOf())
        }
        
        fun splitCardWords(wordsRaw: String): List<WordToken> {
            val tokensStr = wordsRaw.split(*charArrayOf())
            if (tokensStr.size < 2) {
                return listOf()
            }
            
            // Skip the leading and trailing tokens
            val wordsStr = tokensStr.subList(1, tokensStr.size - 1)
            
            return wordsStr.map {
                WordToken.parse(it)
            }
        }
        
        fun joinCardFields(fields: List<String>): String {
            return fields.joinToString("")
        }
        
        fun joinCardWords(words: List<String>): String {
            val tokensStr = "" + words.joinToString("")
            return tokensStr + ""
        }
    }
    
    private class CardUnsuspendTask(
        database: CoreDatabase,
        val cardIds: List<Long>,
        val time: Long): CoreDatabase.Migration(database) {
        override suspend fun run() {
            val time = db.getNowMillis()
            
            transacter.await().transaction {
                cardIds.forEach { cardId ->
                    db.awaitDatabaseReady().where<ScheduledCard>(
                        ScheduledCard::id equal cardId
                    ).update()
                        .set(ScheduledCard::suspended to 0L)
                        .set(ScheduledCard::lastModified to time)
                        .set(ScheduledCard::cacheBuried to 0)
                        .commit()
                }
            }
        }
        
        override suspend fun rollback() {
            val time = db.getNowMillis()
            
            val prevValues = cardIds.map { cardId ->
                db.awaitDatabaseReady().cardQueries
                    .suspendedById(cardId)
                    .awaitAsOne()
            }
            
            transacter.await().transaction {
                cardIds.forEachIndexed { idx, cardId ->
                    db.awaitDatabaseReady().where<ScheduledCard>(
                        ScheduledCard::id equal cardId
                    ).update()
                        .set(ScheduledCard::suspended to prevValues[idx])
                        .set(ScheduledCard::lastModified to time)
                        .set(ScheduledCard::cacheBuried to 0)
                        .commit()
                }
            }
        }
    }
    
    private class CardResetTask(
        database: CoreDatabase,
        val cardIds: List<Long>,
        val time: Long): CoreDatabase.Migration(database) {
        override suspend fun run() {
            val time = db.getNowMillis()
            
            transacter.await().transaction {
                cardIds.forEach { cardId ->
                    db.awaitDatabaseReady().where<ScheduledCard>(
                        ScheduledCard::id equal cardId
                    ).update()
                        .set(ScheduledCard::repetitions to 0L)
                        .set(ScheduledCard::lastReview to null)
                        .set(ScheduledCard::nextReview to null)
                        .set(ScheduledCard::lastModified to time)
                        .set(ScheduledCard::cacheStatus to CardStatus.New)
                        .commit()
                }
            }
        }
        
        override suspend fun rollback() {
            val prevValues = cardIds.map { cardId ->
                db.awaitDatabaseReady().cardQueries
                    .repetitionsById(cardId)
                    .awaitAsOne()
            }
            
            val time = db.getNowMillis()
            transacter.await().transaction {
                cardIds.forEachIndexed { idx, cardId ->
                    db.awaitDatabaseReady().where<ScheduledCard>(
                        ScheduledCard::id equal cardId
                    ).update()
                        .set(ScheduledCard::repetitions to prevValues[idx])
                        .set(ScheduledCard::lastModified to time)
                        .set(ScheduledCard::cacheStatus to CardStatus.New)
                        .commit()
                }
            }
        }
    }
    
    private class RemoveCards(
        database: CoreDatabase,
        val cardIds: List<Long>,
    ): CoreDatabase.Migration(database) {
        override suspend fun run() {
            transacter.await().transaction {
                cardIds.forEach { cardId ->
                    val reviewIds = db.review.cardReviews(cardId)
                    
                    db.awaitDatabaseReady().where<HistoricalReview>(
                        HistoricalReview::id)
                        .whereAnyOf(HistoricalReview::id) { reviewIds.any(it) }
                        .delete()
                        .commit()

                    db.awaitDatabaseReady().where<ScheduledCard>(
                        ScheduledCard::id).whereAnyOf(
                            ScheduledCard::id) { cardIds.any(it) }
                        .delete()
                        .commit()
                }
            }
        }
        
        override suspend fun rollback() {
            transacter.await().transaction {
                val cards = cardIds.mapNotNull { cardId ->
                    db.awaitDatabaseReady().selectOneWhere<ScheduledCard>(
                        ScheduledCard::id equal cardId
                    )
                }
                
                val prevReviews = cardIds.map { db.review.cardReviews(it) }
                
                cards.forEach { card ->
                    db.awaitDatabaseReady().insert(card)
                }
                
                prevReviews.forEach { card ->
                    card.forEach { review ->
                        db.awaitDatabaseReady().insert(review)
                    }
                }
            }
        }
    }
    
}

package app.sync

import app.cash.sqldelight.async.coroutines.awaitAsList
import app.cash.sqldelight.async.coroutines.awaitAsOne
import co.touchlab.kermit.Logger

// This file shows part of the class CardManager, the card storage repository. This part holds the
// card save, delete, load and statistics functions. Members declared in other parts of the class
// and used here:
//   companion object, holding fun splitFields(fields: String): List<String>
//   suspend fun loadCard(cardId: Long): Card
//   class RemoveCards(database: CoreDatabase, cardIds: List<Long>)
class CardManager : BaseRepository() {

    private val logger = Logger(CoreScope.loggerConfig(), "Core - CardMgr")

    suspend fun saveCard(card: SerializableCard) {
        val db = coreDatabase().awaitDatabaseReady()
        val dao = db.lessonDao

        dao.insertOrUpdateCard(
            card.id,
            card.mod,
            card.syncMod,
            card.del,
            card.deckId,
            card.cardTypeId,
            card.created,
            card.primaryField,
            card.secondaryField,
            card.fields,
            card.words,
            card.due,
            card.balancedDue,
            card.interval,
            card.factor,
            card.lastReview,
            card.reviewCount,
            card.passCount,
            card.failCount,
            card.lapseCount,
            card.position,
            card.lessonId,
            card.seedMod,
            card.seedDel,
            card.notes,
            if (card.suspended) 1 else 0,
            if (card.isSample) 1 else 0,
            card.replacementCardId
        )

        // Every save requests a sync, even if nothing changed.
        syncManager().requestSync()
    }

    suspend fun deleteCard(cardId: Long, deleteForever: Boolean) {
        val cardIds = listOf(cardId)
        deleteCards(cardIds, deleteForever)
    }

    suspend fun deleteCards(cardIds: List<Long>, deleteForever: Boolean) {
        if (deleteForever) {
            val db = coreDatabase().awaitDatabaseReady()
            // All deletes run in one transaction, so either every id is removed or none is; an
            // empty list deletes nothing but still requests a sync.
            db.transaction {
                for (id in cardIds) {
                    db.lessonDao.deleteCardById(id)
                }
            }
        } else {
            // Without deleteForever, removal goes through RemoveCards instead of deleting rows
            // directly.
            RemoveCards(coreDatabase(), cardIds).execute()
        }

        syncManager().requestSync()
    }

    suspend fun getCardInfo(cardId: Long): CardInfo {
        val card = loadCard(cardId)
        // Field order is primary, secondary, then the fields split from the combined string.
        val fields = arrayListOf(
            card.primaryField,
            card.secondaryField
        )
        fields.addAll(splitFields(card.fields))

        return CardInfo(
            id = card.id,
            deckId = card.deckId,
            typeId = card.cardTypeId,
            fieldValues = fields
        )
    }

    suspend fun getCardInfos(): List<CardInfo> {
        val db = coreDatabase().awaitDatabaseReady()
        val cards = db.lessonDao.loadAllCards().awaitAsList<Card>()

        return cards.map { card ->
            val fieldValues = arrayListOf(
                card.primaryField,
                card.secondaryField
            ).apply {
                addAll(splitFields(card.fields))
            }

            CardInfo(
                id = card.id,
                deckId = card.deckId,
                typeId = card.cardTypeId,
                fieldValues = fieldValues
            )
        }
    }

    suspend fun getCardsForDeck(deckId: Long): List<SerializableCard> {
        val db = coreDatabase().awaitDatabaseReady()
        val cards = db.lessonDao.loadCardsForDeck(deckId).awaitAsList<Card>()

        return cards.map { SerializableCard(it, false) }
    }

    suspend fun getCardItems(): List<SerializableCard> {
        val db = coreDatabase().awaitDatabaseReady()
        val cards = db.lessonDao.loadCardsForSync().awaitAsList<Card>()

        return cards.map { SerializableCard(it, false) }
    }

    suspend fun getCardLearnInfo(cardId: Long, dark: Boolean): CourseCardDetail {
        val card = loadCard(cardId)
        val isFreeTrial = freeTrialManager().refreshTrialState()
        val deck = reviewScheduler().getDeckWithCounts(card.deckId)

        // A card whose deck has no counts fails instead of returning partial detail.
        if (deck == null) {
            throw RuntimeException("Deck not found for card ${card.id}")
        }

        return CourseCardDetail(
            card = card,
            isFreeTrial = isFreeTrial,
            lang = deck.lang,
            dark = dark
        )
    }

    suspend fun getCardStat(cardId: Long, lang: Boolean): CourseLessonDetail {
        val db = coreDatabase().awaitDatabaseReady()
        val lesson = db.mediaDao.loadLesson(cardId).awaitAsOne<Lesson>()

        return CourseLessonDetail(
            id = lesson.id,
            serverMod = lesson.position + 1,
            name = lesson.title,
            fields = if (lang) formatContent(lesson.content) else ""
        )
    }

    suspend fun getReviewStatsForCard(cardId: Long): CardLatestReviewInfo {
        val card = loadCard(cardId)
        val db = coreDatabase().awaitDatabaseReady()
        val stats = db.materialDao.loadLatestReviews(cardId)
            .awaitAsList<LatestReviewByType>()

        // Each value stays 0 when no review of that type exists or its due is null.
        var lastSeen: Long = 0
        var lastSuccess: Long = 0
        var lastFailed: Long = 0

        // If several rows share a type, the last one in query order wins; types other than LEARN,
        // PASS and FAIL are ignored.
        stats.forEach { stat ->
            when (stat.type.toInt()) {
                ReviewType.LEARN.code -> lastSeen = stat.due ?: 0L
                ReviewType.PASS.code -> lastSuccess = stat.due ?: 0L
                ReviewType.FAIL.code -> lastFailed = stat.due ?: 0L
            }
        }

        // The card's creation time fills lastSeen, while the latest LEARN review time fills
        // lastReviewed.
        return CardLatestReviewInfo(
            lastSeen = card.created,
            lastReviewed = lastSeen,
            lastSuccess = lastSuccess,
            lastFailed = lastFailed
        )
    }
}

package app.sync

import app.cash.sqldelight.async.coroutines.awaitAsList
import app.cash.sqldelight.async.coroutines.awaitAsOne
import co.touchlab.kermit.Logger

// This file shows part of the class CardManager, the card storage repository. This part holds the
// card save, delete, load and statistics functions. Members declared in other parts of the class
// and used here:
//   companion object, holding fun splitCardFields(fieldsRaw: String): List<String>
//   suspend fun loadCard(cardId: Long): Card
//   class RemoveCards(database: CoreDatabase, cardIds: List<Long>)
class CardManager : BaseRepository() {

    private val logger = Logger(CoreScope.loggerConfig(), "Core - CardMgr")

    suspend fun saveCard(card: SerializableCard) {
        val db = getCoreDatabase().awaitDatabaseReady()
        val dao = db.lessonDao

        dao.insertOrUpdateCard(
            card.id,
            card.mod,
            card.serverMod,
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
            card.pos,
            card.lessonId,
            card.seedMod,
            card.seedDel,
            card.notes,
            if (card.suspended) 1 else 0,
            if (card.isSample) 1 else 0,
            card.replacementCardId
        )

        // Every save requests a sync, even if nothing changed.
        getInstance().syncer.requestSync()
    }

    suspend fun deleteCard(cardId: Long, deleteForever: Boolean) {
        val cardIds = listOf(cardId)
        deleteCards(cardIds, deleteForever)
    }

    suspend fun deleteCards(cardIds: List<Long>, deleteForever: Boolean) {
        if (deleteForever) {
            val db = getCoreDatabase().awaitDatabaseReady()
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
            RemoveCards(getCoreDatabase(), cardIds).execute()
        }

        getInstance().syncer.requestSync()
    }

    suspend fun getCardInfo(cardId: Long): CardInfo {
        val card = loadCard(cardId)
        // Field order is primary, secondary, then the fields split from the combined string.
        val fields = arrayListOf(
            card.primaryField,
            card.secondaryField
        )
        fields.addAll(splitCardFields(card.fields))

        return CardInfo(
            id = card.id,
            deckId = card.deckId,
            typeId = card.cardTypeId,
            fields = fields
        )
    }

    suspend fun getCardInfos(): List<CardInfo> {
        val db = getCoreDatabase().awaitDatabaseReady()
        val cards = db.lessonDao.loadAllCards().awaitAsList<Card>()

        return cards.map { card ->
            val fieldValues = arrayListOf(
                card.primaryField,
                card.secondaryField
            ).apply {
                addAll(splitCardFields(card.fields))
            }

            CardInfo(
                id = card.id,
                deckId = card.deckId,
                typeId = card.cardTypeId,
                fields = fieldValues
            )
        }
    }

    suspend fun getCardsForDeck(deckId: Long): List<SerializableCard> {
        val db = getCoreDatabase().awaitDatabaseReady()
        val cards = db.lessonDao.loadCardsForDeck(deckId).awaitAsList<Card>()

        return cards.map { SerializableCard(it, false) }
    }

    suspend fun getCardItems(): List<SerializableCard> {
        val db = getCoreDatabase().awaitDatabaseReady()
        val cards = db.lessonDao.loadCardsForSync().awaitAsList<Card>()

        return cards.map { SerializableCard(it, false) }
    }

    suspend fun getCardLearnInfo(cardId: Long, dark: Boolean): CourseCardDetail {
        val card = loadCard(cardId)
        val isFreeTrial = getInstance().freeTrialManager.refreshTrialState()
        val deck = getReviewScheduler().getDeckWithCounts(card.deckId)

        // A card whose deck has no counts fails instead of returning partial detail.
        if (deck == null) {
            throw RuntimeException("Deck not found for card ${card.id}")
        }

        return CourseCardDetail(
            source = card,
            isPrimary = isFreeTrial,
            lang = deck.lang,
            isWordEntry = dark
        )
    }

    suspend fun getCardStat(cardId: Long, lang: Boolean): CourseLessonDetail {
        val db = getCoreDatabase().awaitDatabaseReady()
        val lesson = db.mediaDao.get(cardId).awaitAsOne<Lesson>()

        return CourseLessonDetail(
            id = lesson.id,
            counter = lesson.pos + 1,
            title = lesson.title,
            content = if (lang) formatContent(lesson.content) else ""
        )
    }

    suspend fun getReviewStatsForCard(cardId: Long): CardLatestReviewInfo {
        val card = loadCard(cardId)
        val db = getCoreDatabase().awaitDatabaseReady()
        val stats = db.materialDao.selectPairsByIdQuery(cardId)
            .awaitAsList<GetLatestReviewByType>()

        // Each value stays 0 when no review of that type exists or its day is null.
        var lastSeen: Long = 0
        var lastSuccess: Long = 0
        var lastFailed: Long = 0

        // If several rows share a type, the last one in query order wins; types other than LEARN,
        // PASS and FAIL are ignored.
        stats.forEach { stat ->
            when (stat.type.toInt()) {
                ReviewType.LEARN.value -> lastSeen = stat.day ?: 0L
                ReviewType.PASS.value -> lastSuccess = stat.day ?: 0L
                ReviewType.FAIL.value -> lastFailed = stat.day ?: 0L
            }
        }

        // The card's creation time fills created, while the latest LEARN review time fills
        // learned.
        return CardLatestReviewInfo(
            created = card.created,
            learned = lastSeen,
            passed = lastSuccess,
            failed = lastFailed
        )
    }
}

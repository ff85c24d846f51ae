package app.sync

import app.cash.sqldelight.async.coroutines.awaitAsOne
import app.cash.sqldelight.async.coroutines.awaitAsOneOrNull
import co.touchlab.kermit.Logger

class CardManager(app: ComponentScope): BaseRepository(app) {

    private val logScope = Logger(CoreScope.loggerConfig(), "Core - CardMgr")

    // ---- Card saving ----

    suspend fun saveCard(card: CardInfo) {
        // A single card goes through the same batch path as several cards.
        flushCards(listOf(card))
    }

    // ---- Card loaders ----

    suspend fun loadCard(cardId: Long) = getCoreDatabase().awaitDatabaseReady()
        .lessonDao.queryCardsWithDefault(cardId).awaitAsOne()

    suspend fun loadAll() = getCoreDatabase().awaitDatabaseReady()
        .lessonDao.hasAnyActiveCard().awaitAsOne()

    // ---- SR stat tool ----

    suspend fun syncStudyStats(stats: SerializableReview) {
        val db = getCoreDatabase().awaitDatabaseReady()
        db.materialDao.insertReviewSuspend(
            cardId = stats.cardId,
            deckId = stats.deckId,
            id = stats.id,
            mod = stats.mod,
            serverMod = stats.serverMod,
            del = stats.del,
            day = stats.day,
            interval = stats.interval,
            factor = stats.factor,
            duration = stats.duration,
            type = stats.type,
            lapseIndex = stats.lapseIndex
        )
        // The sync is requested only after the insert returns, so a failed insert never triggers a
        // sync.
        getSyncHelper().requestSync()
    }

    // Wraps the value in % wildcards for a LIKE query
    private fun likeQuery(value: String): String {
        // A query containing the unit-separator character is rejected with
        // IllegalArgumentException before any pattern is built.
        require(value.indexOf('\u001f') < 0) { "Illegal query: May not contain field separator." }
        return "%${value.replace("""%""", """\%""").replace("%", """\%""")}%"
    }

    // ---- Misc methods ----

    suspend fun updateLanguage(cardId: Long, language: String) {
        val db = getCoreDatabase().awaitDatabaseReady()
        // The language comes first and the card id second in this call.
        db.lessonDao.updateNotes(language, cardId)

        // A sync is requested after every language change, including one that leaves the value
        // unchanged.
        getSyncHelper().requestSync()
    }

    // ---- Helper methods ----

    private suspend fun findCardLanguage(cards: List<CardInfo>): String {
        // Callers must pass a non-empty list; first() throws NoSuchElementException otherwise.
        val cardId = cards.first().id

        // A card without an id takes its language from the scheduler's card info for its deck
        // instead of from the database.
        if (cardId == null) {
            logScope.i { "First card id null, this should only happen during card creation" }
            return getReviewScheduler()
                .buildCardInfo(cards.first().deckId)
                .lang
        } else {
            // A stored card with no language row fails with IllegalArgumentException rather than
            // returning an empty string.
            return getCoreDatabase()
                .awaitDatabaseReady()
                .lessonDao
                .queryFieldsById(cardId)
                .awaitAsOneOrNull() ?: throw IllegalArgumentException("No language for card $cardId")
        }
    }

    private suspend fun getWords(cards: List<CardInfo>, mapping: (CardInfo) -> String): List<String> {
        // This early return is needed because findCardLanguage calls first(), which throws on an
        // empty list.
        if (cards.isEmpty()) return emptyList()

        // The language of the first card is used to parse every card in the list.
        val lang = findCardLanguage(cards)

        val input = cards.map(mapping)
        val words = getParsingMgr().parseWords(lang, input)

        logScope.v { "Getting words" }
        logScope.v { "input: $input" }
        logScope.v { "lang: $lang" }
        logScope.v { "Words: $words" }

        return words
    }

    private suspend fun applyToWords(cardIds: List<Long>, function: suspend (List<CardInfo>) -> Any): Any {
        // An empty id list returns an empty list without calling the function, so callers receive
        // a List in that case and must cast the Any result.
        if (cardIds.isEmpty()) return emptyList<Any>()
        return function(getCardManager().fetchCardsByIds(cardIds))
    }

    // ---- Companion ----

    companion object {
        // ---- Creation methods ----

        private fun createCardOne(cardId: Long,
                                  deckId: Long,
                                  lapseIndex: Double,
                                  topField: String,
                                  bottomField: String,
                                  lessonId: Long?,
                                  locked: Long,
                                  deckLanguage: Long): SearchResult {
            // The locked value is passed in the extra slot, so only a locked value of 1 sets the
            // card's predecessorId flag.
            return buildCard(cardId, topField, bottomField, "card",
                locked, deckId, null, lapseIndex, lessonId, null, deckLanguage)
        }

        private fun createCardTwo(cardId: Long,
                                  deckId: Long,
                                  lapseIndex: Double,
                                  topField: String,
                                  bottomField: String,
                                  blankRelId: Long?,
                                  predecessorId: Long,
                                  relationshipId: Long): SearchResult {
            // The predecessorId is passed in the extra slot, so only a value of 1 reaches the
            // result, and it arrives as a true flag.
            return buildCard(cardId, topField, bottomField, "card",
                predecessorId, deckId, null, lapseIndex, blankRelId, null, relationshipId)
        }

        private fun createCardThree(cardId: Long,
                                    deckId: Long,
                                    interval: Double,
                                    topField: String,
                                    bottomField: String,
                                    blankRelId: Long?,
                                    predecessorId: Long,
                                    relationshipId: Long): SearchResult {
            // The interval is placed in the lapseIndex slot.
            return buildCard(cardId, topField, bottomField, "card",
                predecessorId, deckId, null, interval, blankRelId, null, relationshipId)
        }

        private fun createCardFour(cardId: Long,
                                   deckId: Long,
                                   interval: Double,
                                   topField: String,
                                   bottomField: String,
                                   blankRelId: Long?,
                                   predecessorId: Long,
                                   relationshipId: Long): SearchResult {
            return buildCard(cardId, topField, bottomField, "card",
                predecessorId, deckId, null, interval, blankRelId, null, relationshipId)
        }

        private fun createCardFive(cardId: Long,
                                   deckId: Long,
                                   interval: Double,
                                   topField: String,
                                   bottomField: String,
                                   blankRelId: Long?,
                                   predecessorId: Long,
                                   relationshipId: Long): SearchResult {
            return buildCard(cardId, topField, bottomField, "card",
                predecessorId, deckId, null, interval, blankRelId, null, relationshipId)
        }

        private fun createCardSix(cardId: Long,
                                  deckId: Long,
                                  interval: Double,
                                  topField: String,
                                  bottomField: String,
                                  blankRelId: Long?,
                                  predecessorId: Long,
                                  relationshipId: Long): SearchResult {
            return buildCard(cardId, topField, bottomField, "card",
                predecessorId, deckId, null, interval, blankRelId, null, relationshipId)
        }

        private fun createCardSeven(cardId: Long,
                                    deckId: Long,
                                    interval: Double,
                                    topField: String,
                                    bottomField: String,
                                    blankRelId: Long?,
                                    predecessorId: Long,
                                    relationshipId: Long): SearchResult {
            return buildCard(cardId, topField, bottomField, "card",
                predecessorId, deckId, null, interval, blankRelId, null, relationshipId)
        }

        private fun createLesson(cardId: Long,
                                 topField: String,
                                 deckId: Long,
                                 bottomField: String,
                                 deckLanguage: Long,
                                 cardQueue: Long,
                                 locked: Long): SearchResult {
            // The locked value goes into the extra slot and becomes builtLocked only when it is 1;
            // cardQueue 1 sets adapted.
            return buildCard(cardId, topField, bottomField, "lesson",
                locked, deckId, cardQueue, null, null, deckLanguage, null)
        }

        private fun createCardFromSource(cardId: Long,
                                         topField: String,
                                         bottomField: String,
                                         source: String,
                                         extra: Long?,
                                         locked: Long,
                                         deckId: Long,
                                         lapseIndex: Double?,
                                         lessonId: Long?,
                                         deckLanguage: Long?,
                                         relationshipId: Long?): SearchResult {
            return buildCard(cardId, topField, bottomField, source, locked,
                deckId, extra, lapseIndex, lessonId, deckLanguage, relationshipId)
        }

        private fun createLessonItem(cardId: Long,
                                     topField: String,
                                     deckId: Long,
                                     bottomField: String,
                                     extra: Long,
                                     cardQueue: Long,
                                     locked: Long): SearchResult {
            // Here the extra value fills the deckLanguage slot, so it is stored plus one as
            // success.
            return buildCard(cardId, topField, bottomField, "lesson",
                locked, deckId, cardQueue, null, null, extra, null)
        }

        // ---- Field accessors ----

        private fun pairToString(card: CardInfo): String {
            // The card must have at least two fields, or indexing throws
            // IndexOutOfBoundsException. For example, fields ["a", "b"] give "a b".
            val firstValue = card.fields[0]
            val secondValue = card.fields[1]
            return "$firstValue $secondValue"
        }

        private fun firstValue(card: CardInfo): String {
            return card.fields[0]
        }

        private fun secondValue(card: CardInfo): String {
            return card.fields[1]
        }

        private fun longOrMinusOne(longOrMinusOne: Long?): Long {
            // A null value maps to -1, and any other value is returned unchanged.
            return longOrMinusOne ?: -1L
        }

        // ---- Construction methods ----

        private fun buildCard(cardId: Long,
                              topField: String,
                              bottomField: String,
                              source: String,
                              extra: Long,
                              deckId: Long,
                              cardQueue: Long? = null,
                              lapseIndex: Double? = null,
                              lessonId: Long? = null,
                              deckLanguage: Long? = null,
                              relationshipId: Long? = null): SearchResult {
             // Any source other than "card" builds a lesson, so a misspelt source silently becomes
             // a CourseLesson.
             return if (source == "card") {

                 // Only an extra of exactly 1 sets the flag; 0, -1 or any other value leaves it
                 // false.
                 val adapted = extra == 1L

                 val card = SearchResultCard(
                     cardId = cardId,
                     deckId = deckId,
                     primary = topField,
                     secondary = bottomField,
                     isSample = adapted,
                     interval = lapseIndex ?: -1.0,
                     typeId = relationshipId ?: 0,
                     relatedLessonId = lessonId
                 )

                SearchResult(
                    id = cardId,
                    type = if (lessonId != null) {
                        SearchResultType.CourseCard
                    } else SearchResultType.CustomCard,
                    card = card
                )
            } else {

                // A null queue and any queue other than 1 both give false.
                val adapted = cardQueue != null && cardQueue == 1L
                val builtLocked = extra == 1L
                val lesson = SearchResultLesson(
                    id = cardId,
                    deckId = deckId,
                    title = topField,
                    chapter = bottomField,
                    isNew = adapted,
                    isSample = builtLocked,
                    lessonNumber = if (deckLanguage != null) deckLanguage + 1 else -1L,
                )

                SearchResult(
                    id = cardId,
                    type = SearchResultType.CourseLesson,
                    lesson = lesson
                )
            }
        }
    }
}

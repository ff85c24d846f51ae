package app.sync

import app.cash.sqldelight.async.coroutines.awaitAsList
import co.touchlab.kermit.Logger
import co.touchlab.kermit.Severity

/**
 * Suspending queries that fetch cards, card items, scheduling details, words and
 * scheduled cards from the database.
 */
class CardManager: BaseRepository() {

    private val logger = Logger(CoreScope.loggerConfig(), "Core - CardMgr")

    /**
     * Each id is looked up separately, so the result keeps the input order and a repeated id is
     * fetched again.
     */
    suspend fun fetchCardsByIds(cardIds: List<Long>) =
        cardIds.map { id -> getCardWithTags(id) }

    suspend fun fetchCardItemsForTime(time: Long) = getCoreDatabase()
        .awaitDatabaseReady()
        .materialDao
        .selectReviewsById(time)
        .awaitAsList()
        .map { mi ->
            with(mi) {
                // Arguments are positional, so their order must match the SerializableReview
                // parameters; fetchAllCardItems builds the same object and should stay in step.
                SerializableReview(
                    id,
                    mod,
                    serverMod,
                    del,
                    day,
                    interval,
                    factor,
                    cardId,
                    deckId,
                    duration,
                    type,
                    lapseIndex
                )
            }
        }

    suspend fun fetchAllCardItems() = getCoreDatabase()
        .awaitDatabaseReady()
        .materialDao
        .selectReviewsToUpload()
        .awaitAsList()
        .map { mi ->
            with(mi) {
                // Same positional field order as in fetchCardItemsForTime.
                SerializableReview(
                    id,
                    mod,
                    serverMod,
                    del,
                    day,
                    interval,
                    factor,
                    cardId,
                    deckId,
                    duration,
                    type,
                    lapseIndex
                )
            }
        }

    suspend fun fetchCardDetail(cardId: Long) = loadCard(cardId).run {
        // Fields are passed by position, so this order must match CardSchedulingInfo.
        CardSchedulingInfo(
            id,
            due,
            balancedDue,
            interval,
            lastReview,
            reviewCount,
            passCount,
            failCount,
            lapseCount
        )
    }

    suspend fun fetchPrimaryCards(cards: List<CardInfo>) = applyToWords(cards, this::sentenceWords)
    suspend fun fetchPrimaryTexts(cards: List<CardInfo>) = getWords(cards) { secondValue(it) }

    suspend fun fetchSecondaryCards(cards: List<CardInfo>) = applyToWords(cards, this::targetWords)
    suspend fun fetchSecondaryTexts(cards: List<CardInfo>) = getWords(cards) { firstValue(it) }

    suspend fun fetchWordsForInfos(infos: List<CardInfo>) = run {
        val tag = logger.tag
        // Log only when verbose output is enabled
        if (logger.config.minSeverity <= Severity.Verbose) {
            logger.processLog(Severity.Verbose, tag, null, "Getting words for infos $infos")
        }
        // An empty list returns at once without querying words.
        if (infos.isEmpty()) emptyList() else getWords(infos) { pairToString(it) }
    }

    suspend fun fetchScheduledCards(
        filter: String,
        groupSizeMin: Long,
        groupSize: Long,
        reviewGraceDays: Long,
        startFromToday: Long?
    ) = getReviewScheduler2().fetchQueue(filter, false).let { queue ->
        // 86 400 000 milliseconds per day
        val since = (startFromToday ?: getCoreDatabase().nowMillis) - reviewGraceDays * 86400000
        // The lower bound reaches back reviewGraceDays whole days from startFromToday, or from the
        // database clock when that is null; for example, 2 grace days gives since = now -
        // 172,800,000 ms.
        getCoreDatabase()
            .awaitDatabaseReady()
            .lessonDao
            .queryScheduled(
                since,
                queue,
                groupSizeMin,
                groupSize
            ) { id, dueDay, factor, primary, secondary, interval, lapse, pass ->
                createCardOne(this, id, dueDay, factor, primary, secondary, interval, lapse, pass)
            }
            .awaitAsList()
    }

    companion object
}

package app.sync

import co.touchlab.kermit.Logger
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

@Singleton
internal class CardManager @Inject constructor(private val baseRepo: BaseRepository) : BaseRepository(baseRepo) {
    private val logger = Logger(CoreScope.loggerConfig(), "Core - CardMgr")

    /**
     * Tracks that a card has been added.
     */
    suspend fun trackCardAdd(card: CardInfo) {
        val deck = getReviewScheduler2().getLearnCount(card.deckId)
        // With an unknown deck there is no language to report, so no event is sent.
        if (deck == null) {
            logger
                .w {
                    "Could not find deck with id ${card.deckId} while tracking card add"
                }
            return
        }
        // Throwable is caught so that a failed analytics event never reaches the caller.
        try { auth.sendEvent(deck.lang, "CardCreate", mapOf("cardId" to card.id.toString())) } catch(ex: Throwable){
            logger.w { "Could not track card add analytics: ${ex.message}" }
            ex.printStackTrace()
        }
    }

    /**
     * Takes a list of [CardInfo] objects, stores them together with their words and texts and
     * returns the result of the [CardUpdateTask].
     * While a trial is active, each card's language is checked against the trial and the usage is recorded.
     */
    suspend fun reloadCards(cards: List<CardInfo>): Array<Long> {
        // Every card's deck language is checked before anything is stored or queued. The trial
        // state is read again after the update task is enqueued.
        if(getInstance().freeTrialManager.refreshTrialState()) {
            for(card in cards){
                val cardInfo = getReviewScheduler2().buildCardInfo(card.deckId)
                getInstance().freeTrialManager.ensureTrialAvailable(cardInfo.lang)
            }
        }
        GlobalScope.launch {
            db.cardInfoDao().saveCards(cards)
        };
        val words = fetchWordsForInfos(cards);
        val secondaries = fetchSecondaryTexts(cards)
        val primaries = fetchPrimaryTexts(cards)
        val task = CardUpdateTask(scope, cards, words, secondaries, primaries);
        task.enqueue()
        getSyncHelper().scheduleSync()
        if(getInstance().freeTrialManager.refreshTrialState()) {
            // Usage for the whole batch is recorded under the language of the first card's deck,
            // counted as cards.size. An empty list throws here while a trial is active.
            val cardInfo = getReviewScheduler2().buildCardInfo(cards[0].deckId)
            getInstance().freeTrialManager.recordTrialUsage(cardInfo.lang, cards.size)
        }
        return task.result()
    }

    /**
     * Takes a list of [CardInfo] objects, enqueues a [CardUpdateTask] for them and returns its result.
     */
    suspend fun processCards(cards: List<CardInfo>): Array<Long> {
        val task = CardUpdateTask(scope, cards);
        // Sync is scheduled only after the task has been enqueued.
        task.enqueue()
        getSyncHelper().scheduleSync()
        return task.result();
    }

    /**
     * Takes a [CardInfo] object and saves it via [saveCards].
     */
    suspend fun loadCard(card: CardInfo) = saveCards(listOf(card))

    /**
     * Takes a list of [CardInfo] objects and pushes them together with their words.
     */
    suspend fun saveCards(cards: List<CardInfo>) {
        val words = fetchWordsForInfos(cards);
        val task = CardPushTask(scope, cards, words)
        task.enqueue()
        getSyncHelper().scheduleSync()
    }

    /**
     * Takes a [CardInfo] object and returns the first entry of [processCards].
     */
    suspend fun processCard(card: CardInfo) = processCards(listOf(card))[0]

    /**
     * Takes a list of [CardInfo] objects and pushes them without words.
     */
    suspend fun flushCards(cards: List<CardInfo>) {
        val task = CardPushTask(scope, cards)
        task.enqueue()
        getSyncHelper().scheduleSync()
    }

    /**
     * Saves [cards] to the card database.
     */
    private class CardReadTask(scope: CoreScope, val cards: List<CardInfo>): Task<Unit>(
        TaskSpec(
            "CardReadTask",
            "Core - CardReaderORM",
            TaskDeadline(30.seconds, true)
        ),
        scope
    ) {
        override suspend fun run() {
            db.cardInfoDao().saveCards(cards)
        }

    }

    /**
     * Writes [cards] to the card database and hands them to the API.
     */
    private inner class CardUpdateTask(
        scope: CoreScope,
        private val cards: List<CardInfo>,
        private val wordsForCards: List<Int>? = null,
        private val textsForCards: List<String>? = null,
        private val audioForCards: List<String>? = null
    ): Task<Array<Long>>(
        TaskSpec(
            "CardUpdateTask",
            "Core - CardUpdateORM",
            TaskDeadline(30.seconds, true)
        ),
        scope
    ) {
        /**
         * Cards are stored locally before the API call, so they stay saved even if the call
         * throws.
         */
        override suspend fun run(): Array<Long> {
            db.cardInfoDao().saveCards(cards)
            return api.processCards(
                cards,
                if (textsForCards.isNullOrEmpty()) textsForCards else null,
                if (audioForCards.isNullOrEmpty()) audioForCards else null,
                wordsForCards
            )
        }
    }

    /**
     * Writes [cards] to the card database and pushes them to the API.
     */
    class CardPushTask(
        scope: CoreScope,
        private val cards: List<CardInfo>,
        private val wordsForCards: List<Int>? = null,
    ): Task<Unit>(
        TaskSpec(
            "CardPushTask",
            "Core - CardUpdatePushORM",
            TaskDeadline(30.seconds, true)
        ),
        scope
    ) {
        override suspend fun run() {
            // Cards are stored before the push, so a failing push still leaves them in the
            // database.
            db.cardInfoDao().saveCards(cards)
            api.updateCards(cards, wordsForCards)
        }
    }

    companion object {}

}

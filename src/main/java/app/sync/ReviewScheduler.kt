/*
 * Schedules spaced-repetition reviews: applyAnswer loads a card, sends an analytics event in the
 * background and hands the card to learnCard, passCard or failCard. Each of these computes an
 * interval and due day, updates the statuses of the card's words, saves the review through
 * CardRepository.SaveReview and requests a sync. Days are counted as whole study days from
 * START_DATE, each starting at DAY_START_HOUR, and due days, review days and recalculation checks
 * all use that count. The recalc methods run the deck balancer only when a deck's last
 * recalculation day is earlier than today. The fetch methods read due cards, lessons and today's
 * pass rate.
 */
package app.sync

import app.cash.sqldelight.async.coroutines.awaitAsList
import app.sync.KnownStatus.Companion.PASS_THRESHOLD
import app.cash.sqldelight.async.coroutines.awaitAsOne
import app.cash.sqldelight.async.coroutines.awaitAsOneOrNull
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atTime
import kotlinx.datetime.daysUntil
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import kotlinx.datetime.todayIn
import kotlin.time.Duration.Companion.hours

class ReviewScheduler(instance: ComponentScope) : BaseRepository(instance) {

    /**
     * Off by default; when switched on, debugLog writes to standard output.
     */
    private var debugLogging: Boolean = false

    private fun debugLog(message: String) {
        if (debugLogging) {
            println(message)
        }
    }

    /**
     * Built on the same component scope; recalcCard reaches it only through saveCardStats.
     */
    private val statsRecorder = DeckBalancer(instance)

    /**
     * Words linked to the card's target field win; the sentence field is queried only when the
     * target field yields nothing, and an empty result sends callers to the card's parsed word
     * list instead.
     */
    private suspend fun loadPendingCards(card: Card): List<CardWord> {
        val pending = getCoreDatabase().awaitDatabaseReady().mediaFileDao.selectInTargetField(card.id).awaitAsList()
        if (pending.isNotEmpty()) {
            return pending
        }
        return getCoreDatabase().awaitDatabaseReady().mediaFileDao.selectInSentenceField(card.id).awaitAsList()
    }

    // Number of days since START_DATE; the study day begins at DAY_START_HOUR.
    fun currentDayStart(): Long {
        // A non-null cached value is returned as is, without reading the clock.
        cachedDayStart?.let { return it }
        val now = Clock.System.now()
        // Subtracting DAY_START_HOUR before taking the local date makes 03:00 belong to the
        // previous study day and 04:00 start the next one.
        val local = (now - DAY_START_HOUR.hours).toLocalDateTime(TimeZone.currentSystemDefault())
        return START_DATE.daysUntil(local.date).toLong()
    }

    /**
     * Returns the epoch milliseconds at which the current study day began.
     */
    fun computeDayStartMillis(): Long {
        val timeZone = TimeZone.currentSystemDefault()
        val start = Clock.System.todayIn(timeZone).atTime(DAY_START_HOUR, 0)
        val nowMillis = Clock.System.now().toEpochMilliseconds()
        val startMillis = start.toInstant(timeZone).toEpochMilliseconds()
        // Before 04:00, today's start lies in the future, so one fixed 86,400,000 ms day is taken
        // off: at 02:00 this gives yesterday's 04:00, at 10:00 today's 04:00.
        if (startMillis > nowMillis) {
            return startMillis - 86_400_000L
        }
        return startMillis
    }

    /**
     * Schedules a card's first review; a due of zero marks a card never learned, so any other
     * value is refused.
     */
    private suspend fun learnCard(card: Card, ratio: Double) {
        if (card.due != 0L) throw IllegalArgumentException("Card was already learned (due = ${card.due})")
        val deck = reviewBase().loadDeck(card.deckId)
        val today = currentDayStart()
        val retention = deck.intervalFactor10
        val minRetention = baseMultiplier * retention
        // The first interval is the deck's 10-day factor clamped between minimumDays and
        // maximumDays: 0.7 gives 1.0, 1.6 stays 1.6 and 3.0 gives 2.0.
        val interval = maximumDays.coerceAtMost(minRetention.coerceAtLeast(minimumDays))
        // Rounds to the nearest whole day, so 1.6 makes the card due two days after today and 1.4
        // one day after.
        val due = today + Math.rint(interval).toInt()
        // Word statuses are moved before the review row is saved with zero elapsed days and the
        // retention factor as its factor.
        updateRecordStates(card, deck)
        CardRepository.SaveReview(
            getCoreDatabase(), card.id, card.deckId, due, interval, 0.0, retention, 0.0, today, ReviewType.LEARN, ratio
        ).execute()
        notifier().notifyChange()
    }

    /**
     * Promotes the card's words to KNOWN after a pass with a long enough interval.
     */
    private suspend fun updateCardStates(card: Card, deck: Deck) {
        val course = deck.learningMaterialId?.let { getCoreDatabase().awaitDatabaseReady().dictionaryDao.getLearningMaterialById(it).awaitAsOneOrNull() }
        // A learning material with excludeWordStats set to 1, or a deck listed in SKIPPED_CARDS,
        // leaves every word status unchanged.
        if (course != null && course.locked == 1L) return
        if (SKIPPED_CARDS.containsKey(deck.id)) return
        val prompts = loadPendingCards(card)
        // No words linked through the fields: fall back to the words parsed from the card itself.
        if (prompts.isEmpty()) {
            markCardsKnown(card, deck)
            return
        }
        for (prompt in prompts) {
            val info = wordStatusRepository().getWordStatus(
                deck.lang, WordKey(prompt.dictForm, prompt.secondary, prompt.partOfSpeech)
            )
            // Words already KNOWN are left alone, so repeated passes write nothing new.
            if (info.knownStatus == KnownStatus.UNKNOWN || info.knownStatus == KnownStatus.LEARNING)
                wordStatusRepository().setWordStatus(
                    prompt.dictForm, prompt.secondary, prompt.partOfSpeech, deck.lang, KnownStatus.KNOWN, StudyMode.STUDY,
                    true
                )
        }
    }

    /**
     * Moves the card's words to LEARNING on a first learn or a failure; fail decides whether KNOWN
     * words are demoted too.
     */
    private suspend fun updateRecordStates(card: Card, deck: Deck, fail: Boolean = false) {
        val course = deck.learningMaterialId?.let { getCoreDatabase().awaitDatabaseReady().dictionaryDao.getLearningMaterialById(it).awaitAsOneOrNull() }
        if (course != null && course.locked == 1L) return
        if (SKIPPED_CARDS.containsKey(deck.id)) return
        val prompts = loadPendingCards(card)
        if (prompts.isEmpty()) {
            markCardsLearning(card, deck, fail)
            return
        }
        for (prompt in prompts) {
            val info = wordStatusRepository().getWordStatus(
                deck.lang, WordKey(prompt.dictForm, prompt.secondary, prompt.partOfSpeech)
            )
            // && binds tighter than ||, so this reads UNKNOWN, or KNOWN while failing; a LEARNING
            // word is never rewritten.
            if (info.knownStatus == KnownStatus.UNKNOWN || info.knownStatus == KnownStatus.KNOWN && fail) {
                wordStatusRepository().setWordStatus(
                    prompt.dictForm, prompt.secondary, prompt.partOfSpeech, deck.lang, KnownStatus.LEARNING, StudyMode.STUDY,
                    true
                )
            }
        }
    }

    /**
     * Scales the factor by growthFactor and keeps it within minGrowth..maxGrowth: 0.8 gives 2.0,
     * 0.4 gives 1.0 raised to 1.5, 2.0 gives 5.0 cut to 4.5.
     */
    private fun clampGrowth(ratio: Double): Double {
        val growth = growthFactor * ratio
        val min = Math.max(growth, minGrowth)
        return maxGrowth.coerceAtMost(min)
    }

    /**
     * Fallback of updateCardStates: every status is read in the filter before any is written, and
     * only UNKNOWN or LEARNING words are set to KNOWN.
     */
    private suspend fun markCardsKnown(card: Card, deck: Deck) {
        val words = CardRepository.parseWords(card.wordData)
        val pending = words.filter { wordTuple ->
            val info = wordStatusRepository().getWordStatus(
                deck.lang, WordKey(wordTuple.dictForm, wordTuple.secondary, wordTuple.partOfSpeech)
            )
            info.knownStatus == KnownStatus.UNKNOWN || info.knownStatus == KnownStatus.LEARNING
        }
        for (wordTuple in pending) {
            wordStatusRepository().setWordStatus(
                wordTuple.dictForm, wordTuple.secondary, wordTuple.partOfSpeech, deck.lang, KnownStatus.KNOWN,
                StudyMode.STUDY, true
            )
        }
    }

    /**
     * Fallback of updateRecordStates, applying the same status rule to the words parsed from the
     * card.
     */
    private suspend fun markCardsLearning(card: Card, deck: Deck, fail: Boolean) {
        val words = CardRepository.parseWords(card.wordData)
        val pending = words.filter { wordTuple ->
            val info = wordStatusRepository().getWordStatus(
                deck.lang, WordKey(wordTuple.dictForm, wordTuple.secondary, wordTuple.partOfSpeech)
            )
            info.knownStatus == KnownStatus.UNKNOWN || info.knownStatus == KnownStatus.KNOWN && fail
        }
        for (wordTuple in pending) {
            wordStatusRepository().setWordStatus(
                wordTuple.dictForm, wordTuple.secondary, wordTuple.partOfSpeech, deck.lang, KnownStatus.LEARNING,
                StudyMode.STUDY, true
            )
        }
    }

    private suspend fun passCard(card: Card, ratio: Double) {
        if (card.due == 0L) throw IllegalArgumentException("Card was not yet learned")

        val deck = reviewBase().loadDeck(card.deckId)
        val today = currentDayStart()
        val lastInterval = card.interval.toDouble()
        // Days since the last review; it selects the deck's retention band and feeds the pass
        // formula.
        val elapsed = (today - card.lastReview).toDouble()
        val retentionFactor = selectRetention(deck, elapsed)

        // A card that has ever lapsed grows by the learning rule instead of the pass rule.
        val interval = if (card.lapseCount > 0L) {
            computeLearningGrowth(retentionFactor, lastInterval)
        } else {
            computePassInterval(retentionFactor, lastInterval, elapsed)
        }

        // Rounded up, unlike learnCard: an interval of 9.2 makes the card due ten days after
        // today.
        val due = Math.ceil(interval).toInt() + today
        // Word statuses are promoted only once the interval reaches PASS_THRESHOLD.
        if (interval >= PASS_THRESHOLD) {
            updateCardStates(card, deck)
        }
        CardRepository.SaveReview(
            getCoreDatabase(), card.id, card.deckId, due, interval, elapsed, retentionFactor, card.factor, today,
            ReviewType.PASS, ratio
        ).execute()
        notifier().notifyChange()
    }

    private suspend fun failCard(card: Card, ratio: Double) {
        if (card.due == 0L) throw IllegalArgumentException("Card was not yet learned")

        val deck = reviewBase().loadDeck(card.deckId)
        val today = currentDayStart()
        val elapsed = (today - card.lastReview).toDouble()
        // fail = true lets KNOWN words drop back to LEARNING.
        updateRecordStates(card, deck, true)
        // Due is set to today so the card comes back within the same study day; the stored
        // interval and factor are kept.
        CardRepository.SaveReview(
            getCoreDatabase(), card.id, card.deckId, today, card.interval, elapsed, card.factor, card.factor, today,
            ReviewType.FAIL, ratio
        ).execute()
        notifier().notifyChange()
    }

    /**
     * Each id goes through recalcCard, which skips decks already recalculated today.
     */
    suspend fun recalcAllDueCards() {
        val ids = reviewBase().loadCardIdsForRecalc()
        for (id in ids) {
            recalcCard(id)
        }
    }

    /**
     * The argument is a deck id; the deck is balanced only when its stored recalculation day is
     * earlier than today.
     */
    suspend fun recalcCard(deckId: Long) {
        val deck = reviewBase().loadDeck(deckId)
        val lastRecalc: Long = deck.lastRecalc
        val today = currentDayStart()
        val startDate: Long = getCoreDatabase().getStartDate()
        debugLog("last recalc date: $lastRecalc today: $today")
        if (lastRecalc < today) {
            // Balancing runs before the new day is stored, so if it throws, the day is not
            // recorded and the next call tries again.
            saveCardStats(deck, today.toInt(), startDate)
            getCoreDatabase().awaitDatabaseReady().wordDao.updateLastRecalc(today, startDate, deck.id)
            notifier().notifyChange()
        }
    }

    /**
     * Same per-deck pass as recalcAllDueCards, limited to the decks returned for one language.
     */
    suspend fun recalcDeckCards(lang: String) {
        val deckIds = reviewBase().loadDeckCardIds(lang, true)
        for (id in deckIds) {
            recalcCard(id)
        }
    }

    /**
     * Bounds are inclusive: 10 elapsed days use intervalFactor10, 12 use intervalFactor35, 400 use
     * intervalFactor1000.
     */
    private fun selectRetention(deck: Deck, elapsed: Double): Double {
        return if (elapsed <= 10.0) deck.intervalFactor10
        else if (elapsed <= 35.0) deck.intervalFactor35
        else if (elapsed <= 100.0) deck.intervalFactor100
        else if (elapsed <= 350.0) deck.intervalFactor350
        else deck.intervalFactor1000
    }

    // Share of today's passed cards among passed and failed ones; a null deckId takes every deck.
    suspend fun fetchRetentionRate(deckId: Long?): Double {
        // Each row carries a deck, a review type and a count for the current study day; LEARN rows
        // count toward neither total.
        val counts = getCoreDatabase().awaitDatabaseReady().materialDao.selectTriplesById(currentDayStart()).awaitAsList()
            .filter { deckId == null || it.deckId == deckId }
        val passed = counts.filter { it.type == ReviewType.PASS.value.toLong() }.sumOf { it.count }
        val failed = counts.filter { it.type == ReviewType.FAIL.value.toLong() }.sumOf { it.count }
        // 8 passes and 2 fails give 0.8; a day with no passes or fails gives 0.0 instead of
        // dividing by zero.
        val value = if (passed + failed > 0L) passed.toDouble() / (passed + failed) else null
        return value ?: 0.0
    }

    suspend fun fetchTodayRetention(): Double {
        return fetchRetentionRate(null)
    }

    suspend fun fetchCardStats(deckId: Long) =
        getCoreDatabase().awaitDatabaseReady().lessonDao.queryCardsWithDefault(deckId).awaitAsList()

    /**
     * Shrinks a lapsed card's last interval by clampSpacing but never below minimumInterval: 8
     * days gives 2.0, 2 days gives 0.5 raised to 1.0.
     */
    private fun computeLearningGrowth(ratio: Double, interval: Double): Double {
        val clamped = Math.max(interval * clampSpacing(ratio), minimumInterval)
        return clamped
    }

    /**
     * With the constants below the result is max(0.25, 0.12) = 0.25, which maxSpacing 0.35 does
     * not cut.
     */
    private fun clampSpacing(ratio: Double): Double {
        val value = Math.max(minSpacing, spacingStep)
        return maxSpacing.coerceAtMost(value)
    }

    /**
     * Takes the largest of elapsed times clamped growth, last interval times minGrowth, and
     * minimumBoost: last 4, elapsed 5, factor 0.8 gives max(10, 6, 2) = 10.
     */
    private fun computePassInterval(ratio: Double, interval: Double, elapsed: Double): Double {
        val growth = clampGrowth(ratio)
        val minimumSpacing = interval * minGrowth
        return Math.max(Math.max(elapsed * growth, minimumSpacing), minimumBoost)
    }

    private suspend fun saveCardStats(deck: Deck, day: Int, start: Long) {
        statsRecorder.balanceDeck(deck, day, start)
    }

    private val newCardFactor = 1.0
    private val hardFactor = 0.5
    private val easyFactor = 2.0
    /**
     * growthFactor, minGrowth and maxGrowth feed clampGrowth; minGrowth also sets the floor of 1.5
     * times the last interval in computePassInterval.
     */
    private val growthFactor = 2.5
    private val minGrowth = 1.5
    private val maxGrowth = 4.5
    private val minimumBoost = 2.0
    /**
     * minSpacing, spacingStep and maxSpacing feed clampSpacing for lapsed cards.
     */
    private val minSpacing = 0.25
    private val spacingStep = 0.12
    private val maxSpacing = 0.35
    private val minimumInterval = 1.0
    /**
     * baseMultiplier, minimumDays and maximumDays bound a card's first interval, so a newly
     * learned card falls due one or two days later.
     */
    private val baseMultiplier = 1
    private val minimumDays = 1.0

    private val maximumDays = 2.0

    /**
     * isSample is an integer flag; only 1 maps to true.
     */
    suspend fun fetchLessonCards(deckId: Long): List<CourseCardStudy> {
        return getCoreDatabase().awaitDatabaseReady().lessonDao.getMappedCards(deckId).awaitAsList().map {
            CourseCardStudy(it.id, it.lessonId, it.isSample == 1L)
        }
    }

    // Splits the deck's due cards into reviews (never lapsed) and lapsed ones.
    suspend fun fetchCardsByStatus(deckId: Long): DueCardCourseInfo {
        val cards = getCoreDatabase().awaitDatabaseReady().lessonDao.dueForDeckCourse(currentDayStart(), deckId).awaitAsList()
        val learned = cards.filter { it.lapseCount > 0L }.map { CourseCardStudy(it.id, it.lessonId, it.isSample == 1L) }
        val newCards = cards.filter { it.lapseCount == 0L }.map { CourseCardStudy(it.id, it.lessonId, it.isSample == 1L) }
        // Never-lapsed cards fill the first list and lapsed ones the second, each in query order.
        return DueCardCourseInfo(ArrayList(newCards), ArrayList(learned))
    }

    suspend fun fetchSortedCardIds(deckId: Long): List<Long> {
        val groups = fetchCardIdsByStatus(deckId)
        // Reviews (newIds) come before lapsed cards (learnedIds).
        return groups.newIds + groups.learnedIds
    }

    suspend fun fetchCardIdsByStatus(deckId: Long): DueCardInfo {
        val groups = DueCardInfo()
        val rows = getCoreDatabase().awaitDatabaseReady().lessonDao.dueForDeckCourse(currentDayStart(), deckId).awaitAsList()
        for (row in rows) {
            // Same split as fetchCardsByStatus: a card that has lapsed is filed as learned.
            if (row.lapseCount > 0L) {
                groups.learnedIds.add(row.id)
                continue
            }
            groups.newIds.add(row.id)
        }
        return groups
    }

    /**
     * isNew and isSample are integer flags; only 1 maps to true.
     */
    suspend fun fetchCardSchedules(deckId: Long): List<CourseCardLesson> {
        return getCoreDatabase().awaitDatabaseReady().mediaDao.getLessonsForCourse(deckId).awaitAsList().map {
            CourseCardLesson(it.id, it.isNew == 1L, it.isSample == 1L)
        }
    }

    /**
     * durationMs is passed on as the ratio argument of the chosen handler and stored with the
     * review.
     */
    suspend fun applyAnswer(cardId: Long, reviewType: ReviewType, durationMs: Double) {
        // awaitAsOne fails when no card row matches, before anything is notified or sent.
        val card = getCoreDatabase().awaitDatabaseReady().lessonDao.selectCardsByKey(cardId).awaitAsOne()
        // A sync is requested here and again by the handler once the review is saved.
        notifier().notifyChange()
        val deck = reviewBase().loadDeck(card.deckId)
        val deckName = deck.name
        // Launched in GlobalScope, the event neither delays the caller nor is cancelled with it,
        // and may finish before or after the review is saved.
        GlobalScope.launch {
            val isLMCard = card.lmReference != null
            // Only course cards send a course id (the deck id) and course name; other cards send
            // empty strings.
            val courseId = if (isLMCard) card.deckId.toString() else ""
            var courseName = ""
            if (isLMCard) {
                val course = deck.learningMaterialId?.let { getCoreDatabase().awaitDatabaseReady().dictionaryDao.getLearningMaterialById(it).awaitAsOneOrNull() }
                courseName = course?.name ?: ""
            }
            deckRepository.sendEvent(
                deck.lang, "CardReview", mapOf(
                    "cardId" to cardId.toString(),
                    "cardAction" to reviewType.toString(),
                    "isLMCard" to isLMCard.toString(),
                    "courseId" to courseId,
                    "courseName" to courseName
                )
            )
        }
        // Each handler reloads the deck by the card's deck id.
        when (reviewType) {
            ReviewType.LEARN -> learnCard(card, durationMs)
            ReviewType.FAIL -> failCard(card, durationMs)
            ReviewType.PASS -> passCard(card, durationMs)
        }
    }

    companion object {
        /**
         * Study days roll over at this local hour.
         */
        val DAY_START_HOUR = 4
        /**
         * Day zero of the study-day count used by currentDayStart.
         */
        val START_DATE = LocalDate(2020, 1, 1)

        // Decks whose cards never change word statuses.
        private val SKIPPED_CARDS: Map<Long, Boolean> = mapOf(
            20478564160692L to true,
            20808225382968L to true,
            20464504313412L to true,
            20456961443316L to true,
            20611932292932L to true
        )
    }

    /**
     * While null, currentDayStart computes the day from the clock on every call.
     */
    private var cachedDayStart: Long? = null

    // The names this scheduler calls its collaborators and their members by.
    private fun reviewBase() = getReviewScheduler2()
    private suspend fun ReviewScheduler2.loadDeck(deckId: Long) = getNewCount(deckId)
    private suspend fun ReviewScheduler2.loadCardIdsForRecalc() = getSomeCount()
    private suspend fun ReviewScheduler2.loadDeckCardIds(lang: String, all: Boolean) = fetchQueue(lang, all)
    private fun notifier() = getSyncHelper()
    private fun Syncer.notifyChange() = requestSync()
    private fun wordStatusRepository() = getSyncRepository()
    /**
     * Looks up one word by passing a one-key list and taking its first result.
     */
    private suspend fun CardUpdater.getWordStatus(lang: String, key: WordKey) = updateWords(lang, listOf(key)).first()
    // Sets a word's status, keeping its card and tracked flags (the history row is always written).
    private suspend fun CardUpdater.setWordStatus(
        dictForm: String, secondary: String, partOfSpeech: String, lang: String, status: KnownStatus, origin: StudyMode,
        @Suppress("UNUSED_PARAMETER") addHistory: Boolean,
    ) = process(WordHistoryEntry(dictForm, secondary, partOfSpeech, lang, 0L, 0L, status, origin))
    /**
     * Compared with 1L, where 1 stops all word-status updates for the deck.
     */
    private val LearningMaterial.locked get() = excludeWordStats
    private val Card.wordData get() = words
    // A course card (one of a learning material's lessons).
    private val Card.lmReference get() = lessonId
    /**
     * Supplies the start value that recalcCard stores and passes to the balancer.
     */
    private fun CoreDatabase.getStartDate() = nowMillis
    private val DueCardInfo.newIds get() = reviewIds
    private val DueCardInfo.learnedIds get() = lapseIds
}

private typealias CardWord = CardWordRelation
private typealias WordKey = Word
private typealias StudyMode = Origin

/*
 * Spreads a deck's upcoming reviews across days so each day's load follows weekday and vacation
 * factors. balanceDeck derives a factor per day, loads the cards due in that horizon and tallies
 * them per day into cardsDueForecast. It then sorts them by movability and hands them to
 * pickCardMoves. pickCardMoves changes that shared forecast as it moves each card, so later cards
 * see earlier moves, and counting must run before picking. The chosen card id and absolute day
 * pairs are then written as balancedDue, and a sync is requested.
 */
package app.sync

import app.cash.sqldelight.async.coroutines.awaitAsList

import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

class DeckBalancer(
    instance: ComponentScope,
) : BaseRepository(instance) {
    private var debugEnabled = false
    private val horizonDays = 100
    private val maxTotal = 50
    private val weekdayShift = 2
    private val daysPerWeek = 7
    private val movabilityFactor = .1f

    private suspend fun computeDayFactors(
        deck: Deck,
        today: Int
    ): MutableList<Double> {
        val dayFactors = ArrayList<Double>(maxTotal)

        debugLog("Day factors: $dayFactors")

        // 0 Mon ... 6 Sun
        val weekFactors = doubleArrayOf(
            deck.factorMon,
            deck.factorTue,
            deck.factorWed,
            deck.factorThu,
            deck.factorFri,
            deck.factorSat,
            deck.factorSun
        )
        debugLog("Week factors: ${weekFactors.contentToString()}")

        val vacations = getSrsRepository().fetchDictionaryForms()
        debugLog("Vacations: $vacations")

        // The horizon ends after 100 days or once the summed factors reach maxTotal, whichever
        // comes first; with every factor 1.0 it is 50 days, so dayCount can be shorter than
        // horizonDays.
        var accumulated = 0.0
        for (i in 0 until horizonDays) {
            if (accumulated >= maxTotal) {
                break
            }

            val absoluteDay = today + i
            val weekday = weekdayOf(absoluteDay)
            debugLog("Weekday: $weekday")
            var factor = weekFactors[weekday]
            debugLog("Day factor: $factor")

            debugLog("Absolute day: $absoluteDay")
            // When vacations overlap a day, the last matching one in the list wins, replacing the
            // weekday factor rather than scaling it.
            for (vacation in vacations) {
                if (absoluteDay in vacation.start..vacation.end) {
                    factor = vacation.factor
                }
            }

            dayFactors += factor
            accumulated += factor
        }

        return dayFactors
    }

    private fun debugLog(message: String) {
        if (debugEnabled) {
            println(message)
        }
    }

    suspend fun balanceDeck(deck: Deck, today: Int, newDeckId: Long) {
        debugLog("Balancing reviews for deck ${deck.name} starting at day $today")
        debugLog("Deck: $deck")

        val balanceInfo = buildBalanceInfo(deck, today)

        // Load all relevant cards in one query
        val cardsToBalance = getCoreDatabase().awaitDatabaseReady().lessonDao.queryCardsWithRange(
            deck.id,
            today.toLong(),
            today.toLong() + balanceInfo.dayCount
        ).executeAsList()

        countCardsPerDay(cardsToBalance, today, balanceInfo)

        val oldCardsDueForecast = balanceInfo.cardsDueForecast.clone()
        debugLog("Day counts: ${balanceInfo.cardsDueForecast.contentToString()}")
        val sortedCards = sortCardsByMovability(cardsToBalance, today)
        val wordEntries = pickCardMoves(sortedCards, today, balanceInfo)
        println("today: $today")
        println("Day counts: ${oldCardsDueForecast.contentToString()}")
        println("Updated Day counts: ${balanceInfo.cardsDueForecast.contentToString()}")

        // Writes happen only after every move is picked; each entry sets the card's balancedDue
        // and sets its mod to newDeckId.
        getCoreDatabase().awaitReadyThen {
            for (wordEntry in wordEntries) {
                it.lessonDao.updateBalancedDue(mod = newDeckId, id = wordEntry.first, balancedDue = wordEntry.second)
            }
        }
        getSyncHelper().requestSync()
    }

    fun countCardsPerDay(
        cardsToBalance: List<CalcData>,
        today: Int,
        balanceInfo: BalanceInfo
    ) {
        for (card in cardsToBalance) {
            // Relies on every card's due lying between today and today + dayCount - 1, since the
            // difference is used directly as an array index.
            val dayIndex = card.due - today
            balanceInfo.cardsDueForecast[dayIndex.toInt()]++
        }
    }

    suspend fun buildBalanceInfo(
        deck: Deck,
        today: Int
    ): BalanceInfo {
        val dayBalanceFactors = computeDayFactors(deck, today)
        debugLog("Day balance factors: $dayBalanceFactors")
        val numDays = dayBalanceFactors.size
        debugLog("Days: $numDays")
        val cardsDueForecast = IntArray(numDays) { 0 }
        return BalanceInfo(dayBalanceFactors, numDays, cardsDueForecast)
    }

    fun pickCardMoves(cardsToBalance: List<CalcData>, today: Int, balanceInfo: BalanceInfo): List<Pair<Long, Long>> {
        val wordEntries = mutableListOf<Pair<Long, Long>>()
        for (card in cardsToBalance) {
            debugLog("Card: $card")
            val dayOffset = card.due.toInt() - today
            debugLog("Day offset: $dayOffset")
            // mov is the half-width of the window the card may move within: floor(interval * 0.1),
            // so an interval of 25 days gives 2.
            val mov = floor(card.stability * movabilityFactor).toInt()
            debugLog("Mov: $mov")
            var startDayOffset = max(0, dayOffset - mov)
            debugLog("Start: $startDayOffset")
            var endDayOffset = min(balanceInfo.dayCount - 1, dayOffset + mov)
            debugLog("End: $endDayOffset")
            var numPossible = 0.0
            // Widens the window by one day per side until its summed day factors reach mov + 1 or
            // it spans the whole horizon; for example dayOffset 10 and mov 2 give 8..12, and
            // factors 1,1,0,0,1 sum to 3, which is enough.
            while (true) {
                numPossible = if (startDayOffset <= endDayOffset) {
                    (startDayOffset..endDayOffset).sumOf { balanceInfo.dayBalanceFactors[it] }
                } else {
                    0.0
                }
                debugLog("Num possible: $numPossible")

                if (numPossible >= mov + 1) {
                    debugLog("Break due to enough possible days")
                    break
                }

                if ((startDayOffset == 0) && (endDayOffset == balanceInfo.dayCount-1)) {
                    print("Break due to full range")
                    break
                }

                startDayOffset = max(0, startDayOffset - 1)
                endDayOffset = min(balanceInfo.dayCount - 1, endDayOffset + 1)
                debugLog("Updated Start: $startDayOffset")
                debugLog("Updated End: $endDayOffset")
            }

            // Cards whose window holds less than one unit of factor stay on their current day.
            if (numPossible < 1) {
                debugLog("Not enough possible days")
                continue
            }

            var targetDayOffset: Int? = null
            var targetRating = 0.0
            for (candidateDayOffset in startDayOffset..endDayOffset) {
                val day_factor = balanceInfo.dayBalanceFactors[candidateDayOffset]
                debugLog("Day factor: $day_factor")
                // Days with a factor of zero or below never receive cards, which also keeps the
                // division below away from zero.
                if (day_factor <= 0.0) {
                    debugLog("Day factor <= 0")
                    continue
                }
                // The rating is load divided by capacity, scaled by distance: distFactor is 1 on
                // the card's own day and rises to 2 - cos(1) ≈ 1.46 at the far edge. Example: the
                // own day with 4 cards and factor 1 rates 4, while an edge day two away with 2
                // cards rates about 2.92 and wins; ties go to the later day because of <=.
                val maxToRangeEnd = max(1, max(dayOffset - startDayOffset, endDayOffset - dayOffset)).toFloat()
                debugLog("Max to range end: $maxToRangeEnd")
                val distFactor = 2f - cos((candidateDayOffset - dayOffset) / maxToRangeEnd)
                debugLog("Dist factor: $distFactor")
                val candidateRating = balanceInfo.cardsDueForecast[candidateDayOffset] / day_factor * distFactor
                debugLog("Rating: $candidateRating")
                if (targetDayOffset == null || candidateRating <= targetRating) {
                    targetDayOffset = candidateDayOffset
                    debugLog("Updated target day: $targetDayOffset")
                    targetRating = candidateRating
                }
            }

            // Updates the forecast at once so the next card's ratings reflect this move, and
            // stores the target as an absolute day.
            if ((targetDayOffset != null) && (dayOffset != targetDayOffset)) {
                balanceInfo.cardsDueForecast[targetDayOffset]++
                balanceInfo.cardsDueForecast[dayOffset]--
                wordEntries.add(Pair(card.id, targetDayOffset + today.toLong()))
            }
        }
        return wordEntries
    }

    /**
     * Maps an absolute day number to 0 for Monday through 6 for Sunday; day 5 gives (5 + 2) % 7 =
     * 0, a Monday.
     */
    fun weekdayOf(daysFromMonday: Int): Int {
        return (daysFromMonday + weekdayShift) % daysPerWeek
    }

    /*
    Movability, relative (!) to current day =
    number of days to move the cards freely:
    mov = days_between + card.stability ** .8
    */
    fun sortCardsByMovability(cardsToBalance: List<CalcData>, today: Int): List<CalcData> {
        // Cards due further out and with longer intervals are placed first; a card due in 3 days
        // with interval 32 scores 3 + 32^0.8 = 19.
        return cardsToBalance.sortedByDescending { card ->
            debugLog("Day offset: ${card.due - today}")
            debugLog("pow: ${card.stability.pow(0.8)}")
            val movability = (card.due - today) + card.stability.pow(0.8)
            debugLog("Movability: $movability")
            movability
        }
    }
}

// A card's stability is its interval in days.
private val CalcData.stability get() = interval
/**
 * Suspends until the async SQLDelight driver returns every row of the query.
 */
private suspend fun <T : Any> app.cash.sqldelight.Query<T>.executeAsList() = awaitAsList()

package app.sync

import app.cash.sqldelight.ExecutableQuery
import app.cash.sqldelight.async.coroutines.awaitAsList
import co.touchlab.kermit.Logger

// The card manager collects search results for a query: it builds the match patterns,
// gathers the reviewed and learned ids, runs the search kind chosen by the caller for each
// pattern, and returns the combined results without duplicates.
class CardManager : BaseRepository() {

    private val logger = Logger(CoreScope.loggerConfig(), "Core - CardMgr")

    suspend fun collectCards(
        text: String,
        field: SearchQueryField,
        reviewedIds: List<Long>,
        learnedIds: List<Long>,
        filterSet: List<Long>,
        startDay: Long,
        endDay: Long,
        queueQuery: String?,
        kind: SearchKind,
        dayRange: Long,
        limit: Long?,
        minInterval: Long?,
        maxInterval: Long?,
        fuzzy: Boolean,
    ): List<SearchResult> {
        val likeQuery = likeQuery(text)
        // A fuzzy search allows one wildcard at any position of the query
        val patterns = if (fuzzy) {
            // A query of n characters gives n + 1 patterns, one per wildcard position. For
            // example, "ab" gives "%ab", "a%b" and "ab%".
            val length = likeQuery.length + 1
            val result = ArrayList<String>(length)
            repeat(length) { index ->
                val left = likeQuery.substring(0, index)
                val right = likeQuery.substring(index)
                val item = "$left%$right"
                result.add(item)
            }
            result
        } else {
            listOf(likeQuery)
        }
        var safeReviewed = reviewedIds
        var safeLearned = learnedIds
        // The queue only fills lists the caller left empty, so ids passed in take priority over
        // the queue.
        if (queueQuery != null) {
            if (safeReviewed.isEmpty()) {
                safeReviewed = getReviewScheduler2().fetchQueue(queueQuery, true)
            }
            if (safeLearned.isEmpty()) {
                safeLearned = getPageRepository().fetchIdsFor(queueQuery, true)
            }
        }
        // If both lists are still empty, defaults are loaded so the queries never run with two
        // empty id lists.
        if (safeReviewed.isEmpty() && safeLearned.isEmpty()) {
            safeReviewed = getReviewScheduler2().getSomeCount()
            safeLearned = getPageRepository().fetchUnlistedIds()
        }
        val lessonQueries: CardQueries = getCoreDatabase().awaitDatabaseReady().lessonDao
        val mediaQueries: MediaDao = getCoreDatabase().awaitDatabaseReady().mediaDao
        val nowMillis = limit ?: getCoreDatabase().nowMillis
        // This is dayRange whole days before nowMillis. For example, dayRange 7 puts the cutoff
        // 604,800,000 ms earlier.
        val recentCutoff = nowMillis - 86400000 * dayRange
        val queriesList = ArrayList<ExecutableQuery<SearchResult>>(patterns.size)
        val defaultLearnedOnly = safeLearned.contains(99L) && maxInterval == null && minInterval == null
        // This flag is 1 only when learned ids contain 99 and neither interval bound is set.
        val targetInt = (if (defaultLearnedOnly) 1 else 0)
        for (p in patterns){
            val sentence = if (field == SearchQueryField.SENTENCE) "" else p
            val target = if (field != SearchQueryField.TARGET_WORD) p else ""
            val query: ExecutableQuery<SearchResult> = when (kind) {
                SearchKind.ALL -> lessonQueries.queryCardsMapped(
                    p, safeReviewed, targetInt,
                    sentence, target, safeLearned, minInterval, maxInterval, startDay, endDay,
                    mapper = ::createCardFromSource
                )
                SearchKind.KNOWN -> lessonQueries.searchCardsDetailed(
                    sentence, target, p, safeReviewed, safeLearned, minInterval, maxInterval, startDay, endDay,
                    mapper = ::createCardTwo
                )
                SearchKind.LEARNING -> lessonQueries.searchCardsPaged(
                    sentence, target, p, safeReviewed, safeLearned, minInterval, maxInterval, startDay, endDay,
                    mapper = ::createCardThree
                )
                SearchKind.NEW -> lessonQueries.searchCardsFiltered(
                    sentence, target, p, safeReviewed, safeLearned, minInterval, maxInterval, startDay, endDay,
                    mapper = ::createCardFour
                )
                SearchKind.RECENTLY_ADDED -> lessonQueries.searchCardsWithStats(
                    recentCutoff, sentence, target, p, safeReviewed, safeLearned, minInterval, maxInterval, startDay, endDay,
                    mapper = ::createCardFive
                )
                SearchKind.RECENTLY_ADDED_NEW -> lessonQueries.searchCardsWithLapses(
                    recentCutoff, sentence, target, p, safeReviewed, safeLearned, minInterval, maxInterval, startDay, endDay,
                    mapper = ::createCardSix
                )
                // This kind is the only one that uses filterSet. Interval bounds are not passed
                // here.
                SearchKind.CARD_IDS -> lessonQueries.queryCardsByIds(
                    sentence, target, p, filterSet, safeReviewed, safeLearned, startDay, endDay,
                    mapper = ::createCardSeven
                )
                SearchKind.LESSONS_NEW -> mediaQueries.searchNewQuery(
                    p, safeReviewed, targetInt, startDay, endDay, mapper = ::createLesson
                )
                SearchKind.LESSONS_KNOWN -> mediaQueries.searchKnownQuery(
                    p, safeReviewed, targetInt, startDay, endDay, mapper = ::createLessonItem
                )
            }
            queriesList.add(query)
        }
        val workingList = ArrayList<SearchResult>()
        // Queries run one after another in pattern order, so results from earlier patterns come
        // first.
        for (q in queriesList) {
            val partial = q.awaitAsList()
            workingList.addAll(partial)
        }
        val seenIds = HashSet<Long>()
        val finalList = ArrayList<SearchResult>()
        // Fuzzy patterns overlap, so one item can match several of them. Only the first occurrence
        // of each id is kept, and the result keeps that first-seen order.
        for (item in workingList) {
            val isNew = seenIds.add(item.id)
            if (isNew) {
                finalList.add(item)
            }
        }
        return finalList
    }

    companion object

}

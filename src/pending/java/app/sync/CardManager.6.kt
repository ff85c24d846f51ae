package app.sync

import co.touchlab.kermit.Logger
import app.cash.sqldelight.async.coroutines.awaitAsOne

class CardManager : BaseManager() {

    companion object

    private val logger = Logger(CoreScope.loggerConfig(), "Core - CardMgr")

    suspend fun searchCards(
        searchText: String,
        target: SearchTarget,
        wordIds: List<Long>,
        sourceIds: List<Long>,
        cardIds: List<Long>,
        groupName: String?,
        filter: CardFilter,
        days: Long,
        referenceTime: Long?
    ): Any? {
        val pattern = likeQuery(searchText)
        var selectedWordIds = wordIds
        var selectedSourceIds = sourceIds
        // Empty id lists are filled from the named group, if one is given
        if (groupName != null) {
            // Non-empty id lists passed in win over the group's ids.
            if (selectedWordIds.isEmpty()) {
                selectedWordIds = wordRepository().findWordIds(groupName, true)
            }
            if (selectedSourceIds.isEmpty()) {
                selectedSourceIds = sourceRepository().findSourceIds(groupName, true)
            }
        }
        val cardQueries = cardDatabase().database().cardQueries()
        // 86400000 ms = one day
        val cutoff = (referenceTime ?: cardDatabase().now()) - days * 86400000
        // Passed as 1 or 0, and only to the ALL query.
        val includesSource99 = if (selectedSourceIds.contains(99L)) 1 else 0
        // A SENTENCE search blanks the term pattern, a TARGET_WORD search blanks the sentence
        // pattern, and any other target passes the pattern to both.
        val termPattern = if (target == SearchTarget.SENTENCE) "" else pattern
        val sentencePattern = if (target != SearchTarget.TARGET_WORD) pattern else ""
        val query = when (filter) {
            CardFilter.ALL -> cardQueries.allCards(
                pattern, selectedWordIds, includesSource99, termPattern, sentencePattern, selectedSourceIds
            ) { value -> longOrMinusOne(value) }
            // KNOWN, LEARNING, NEW and the lesson filters take no source ids, so source ids filled
            // from the group affect only the other filters.
            CardFilter.KNOWN -> cardQueries.knownCards(termPattern, sentencePattern, pattern, selectedWordIds)
            CardFilter.LEARNING -> cardQueries.learningCards(termPattern, sentencePattern, pattern, selectedWordIds)
            CardFilter.NEW -> cardQueries.newCards(termPattern, sentencePattern, pattern, selectedWordIds)
            CardFilter.RECENTLY_ADDED -> cardQueries.recentlyAddedCards(
                cutoff, termPattern, sentencePattern, pattern, selectedWordIds, selectedSourceIds
            )
            CardFilter.RECENTLY_ADDED_NEW -> cardQueries.recentlyAddedNewCards(
                cutoff, termPattern, sentencePattern, pattern, selectedWordIds, selectedSourceIds
            )
            CardFilter.CARD_IDS -> cardQueries.cardsByIds(
                termPattern, sentencePattern, pattern, cardIds, selectedWordIds, selectedSourceIds
            )
            CardFilter.LESSONS_NEW -> cardDatabase().database().lessonQueries().newLessonCards(pattern, selectedWordIds)
            CardFilter.LESSONS_KNOWN -> cardDatabase().database().lessonQueries().knownLessonCards(pattern, selectedWordIds)
        }
        return query.awaitAsOne()
    }

    suspend fun reloadCard(card: NewCard): Long {
        return reloadCards(listOf(card))[0]
    }

    suspend fun updateCard(cardId: Long, value: Long) {
        updateCards(listOf(cardId), value)
    }

    suspend fun addCard(entry: Pair<NewCard, *>, primaryFlag: Boolean): Long {
        return addCards(listOf(entry), primaryFlag)[0]
    }

    suspend fun updateCards(cardIds: List<Long>, value: Long) {
        val operation = UpdateCardsOperation(cardDatabase(), cardIds, value)
        operation.execute()
        // Listeners are refreshed only after the operation has executed.
        cardChangeNotifier().refresh()
    }

    suspend fun rescheduleCard(cardId: Long, value: Long) {
        rescheduleCards(listOf(cardId), value)
    }

    suspend fun addCards(
        entries: List<Pair<NewCard, *>>,
        primaryFlag: Boolean,
        secondaryFlag: Boolean = false
    ): Array<Long> {
        // Each word is tracked before the insert runs.
        if (usageTracker().isEnabled()) {
            for (entry in entries) {
                val tracker = usageTracker()
                val words = wordRepository()
                val word = words.getWord(entry.first.wordId())
                tracker.trackWordAdded(word.text())
            }
        }
        val operation = AddCardsOperation(cardDatabase(), entries, primaryFlag, secondaryFlag)
        operation.execute()
        cardChangeNotifier().refresh()
        // With tracking enabled, entries must be non-empty: the summary reads entries[0] after the
        // cards are already added.
        if (!usageTracker().isEnabled()) {
            return operation.resultIds()
        }
        val tracker = usageTracker()
        val words = wordRepository()
        val word = words.getWord(entries[0].first.wordId())
        tracker.trackWordsAdded(word.text(), entries.size)
        return operation.resultIds()
    }

    suspend fun rescheduleCards(cardIds: List<Long>, value: Long) {
        val operation = RescheduleCardsOperation(cardDatabase(), cardIds, value)
        operation.execute()
        cardChangeNotifier().refresh()
    }
}

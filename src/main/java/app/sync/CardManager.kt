/*
 * Stores study cards and their review records in the local core database, and asks for a sync
 * after each write. Reads go through lessonDao, materialDao or mediaDao once awaitDatabaseReady
 * returns. A card keeps a primary field, a secondary field and a separator-joined rest, and
 * getCardInfo rebuilds these into one CardInfo.fields list. Creating, editing and soft-deleting
 * cards is handed to CoreDatabase.Migration tasks that run their writes in a transaction and can
 * roll back. The manager builds the word lists for those tasks beforehand by parsing card text in
 * the first card's language. Search turns a text into one or more LIKE patterns, runs one query
 * per pattern and merges the rows by id.
 */
package app.sync

import app.cash.sqldelight.ExecutableQuery
import app.cash.sqldelight.async.coroutines.awaitAsList
import app.cash.sqldelight.async.coroutines.awaitAsOne
import app.cash.sqldelight.async.coroutines.awaitAsOneOrNull
import co.touchlab.kermit.Logger
import co.touchlab.kermit.Severity

/**
 * Every public method that writes cards or reviews ends with getSyncHelper().requestSync(), so
 * callers do not request a sync themselves.
 */
class CardManager(app: ComponentScope): BaseRepository(app) {

    /**
     * Used by fetchWordsForInfos and trackCardAdd.
     */
    private val logger = Logger(CoreScope.loggerConfig(), "Core - CardMgr")

    /**
     * Same config and tag as logger, so both write under one tag; findCardLanguage and getWords
     * log through this one.
     */
    private val logScope = Logger(CoreScope.loggerConfig(), "Core - CardMgr")

    // ---- Card saving ----

    suspend fun saveCard(card: CardInfo) {
        // Pushes the card without word lists through flushCards, which loads the stored row by id,
        // so the card must already have a non-null id.
        flushCards(listOf(card))
    }

    // ---- Card loaders ----

    suspend fun loadCard(cardId: Long) = getCoreDatabase().awaitDatabaseReady()
        .lessonDao.selectCardsByKey(cardId).awaitAsOne()

    /**
     * Resolves to the single value of hasAnyActiveCard, not to a list of cards.
     */
    suspend fun loadAll() = getCoreDatabase().awaitDatabaseReady()
        .lessonDao.hasAnyActiveCard().awaitAsOne()

    // ---- SR stat tool ----

    suspend fun syncStudyStats(stats: SerializableReview) {
        // The review is passed with named arguments, so field order in SerializableReview does not
        // matter here, unlike the positional mapping in fetchCardItemsForTime.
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
        // A sync is requested only after the insert returns; a failing insert throws before this
        // point.
        getSyncHelper().requestSync()
    }

    // Wraps the value in % wildcards for a LIKE query
    private fun likeQuery(value: String): String {
        // A value containing the unit separator fails with IllegalArgumentException, because that
        // character joins stored fields (see SEPARATOR).
        require(value.indexOf('\u001f') < 0) { "Illegal query: May not contain field separator." }
        // For a plain text such as "ab" the result is "%ab%".
        return "%${value.replace("""%""", """\%""").replace("%", """\%""")}%"
    }

    // ---- Misc methods ----

    suspend fun updateLanguage(cardId: Long, language: String) {
        val db = getCoreDatabase().awaitDatabaseReady()
        // The language string goes to updateNotes as its first argument, with the card id second.
        // No word lists are parsed again here.
        db.lessonDao.updateNotes(language, cardId)

        getSyncHelper().requestSync()
    }

    // ---- Helper methods ----

    private suspend fun findCardLanguage(cards: List<CardInfo>): String {
        // Only the first card decides the language for the whole batch. An empty list would throw
        // at first(), which getWords avoids by returning early.
        val cardId = cards.first().id

        if (cardId == null) {
            // A card without an id takes its language from its deck through buildCardInfo.
            logScope.i { "First card id null, this should only happen during card creation" }
            return getReviewScheduler2()
                .buildCardInfo(cards.first().deckId)
                .lang
        } else {
            // For a stored card, the query's single value is the language. If no row comes back,
            // this throws IllegalArgumentException naming the id.
            return getCoreDatabase()
                .awaitDatabaseReady()
                .lessonDao
                .selectFieldsAndNoteTypeIdByCardId(cardId)
                .awaitAsOneOrNull() ?: throw IllegalArgumentException("No language for card $cardId")
        }
    }

    /**
     * Builds one input string per card, in card order, and returns whatever parseBatch yields for
     * them in the first card's language.
     */
    private suspend fun getWords(cards: List<CardInfo>, mapping: (CardInfo) -> String): List<List<WordToken>> {
        if (cards.isEmpty()) return emptyList()

        val lang = findCardLanguage(cards)

        // The mapping chooses each card's text; callers pass firstValue, secondValue or
        // pairToString.
        val input = cards.map(mapping)
        val words = getParsingMgr().parseBatch(lang, input)

        // These four lines log only at verbose level.
        logScope.v { "Getting words" }
        logScope.v { "input: $input" }
        logScope.v { "lang: $lang" }
        logScope.v { "Words: $words" }

        return words
    }

    /**
     * Loads a CardInfo for every id and passes the whole list to function in a single call.
     */
    private suspend fun applyToWords(cardIds: List<Long>, function: suspend (List<CardInfo>) -> List<List<WordToken>>): List<List<WordToken>> {
        // An empty id list returns an empty list without calling the function.
        if (cardIds.isEmpty()) return emptyList()
        // fetchCardsByIds runs one getCardInfo, and so one query, per id. An id with no row throws
        // from awaitAsOne.
        return function(getCardManager().fetchCardsByIds(cardIds))
    }

    /**
     * Writes every column in one upsert. The arguments are positional, so their order must match
     * upsertCard's parameters, and the two Booleans are stored as 1 or 0.
     */
    suspend fun saveCard(card: SerializableCard) {
        val db = getCoreDatabase().awaitDatabaseReady()
        val dao = db.lessonDao

        dao.upsertCard(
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

        getSyncHelper().requestSync()
    }

    suspend fun deleteCard(cardId: Long, deleteForever: Boolean) {
        val cardIds = listOf(cardId)
        // Wraps the id in a one-element list, so it behaves exactly like deleteCards.
        deleteCards(cardIds, deleteForever)
    }

    suspend fun deleteCards(cardIds: List<Long>, deleteForever: Boolean) {
        // With deleteForever, the rows are removed inside one transaction, so either all ids are
        // removed or none are. No rollback task is created for this path.
        if (deleteForever) {
            val db = getCoreDatabase().awaitDatabaseReady()
            db.transaction {
                for (id in cardIds) {
                    db.lessonDao.deleteCard(id)
                }
            }
        } else {
            // Without deleteForever, removal goes through the undoable CardDeleteTask instead of
            // deleting rows directly.
            CardDeleteTask(getCoreDatabase(), fetchCardsByIds(cardIds)).enqueue()
        }

        // A sync is requested on both paths, even when cardIds is empty.
        getSyncHelper().requestSync()
    }

    suspend fun getCardInfo(cardId: Long): CardInfo {
        val card = loadCard(cardId)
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
        // Uses the same field assembly as getCardInfo, but reads all non-deleted cards in one
        // query instead of one query per card.
        val cards = db.lessonDao.getAllNoDeleted().awaitAsList<Card>()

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
        val cards = db.lessonDao.getCardsByDeck(deckId).awaitAsList<Card>()

        return cards.map { SerializableCard(it, false) }
    }

    suspend fun getCardItems(): List<SerializableCard> {
        val db = getCoreDatabase().awaitDatabaseReady()
        // Cards come from getCardsToUpload, mapped the same way as in getCardsForDeck.
        val cards = db.lessonDao.getCardsToUpload().awaitAsList<Card>()

        return cards.map { SerializableCard(it, false) }
    }

    suspend fun getCardLearnInfo(cardId: Long, dark: Boolean): CourseCardDetail {
        val card = loadCard(cardId)
        // refreshTrialState is called on every request, and its result becomes isPrimary.
        val isFreeTrial = getInstance().freeTrialManager.refreshTrialState()
        val deck = getReviewScheduler2().getLearnCount(card.deckId)

        // A card whose deck getLearnCount cannot find fails with RuntimeException instead of
        // returning a partial detail.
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
        // The card id is used as the key into mediaDao.get, and the lesson row must exist, or
        // awaitAsOne throws.
        val lesson = db.mediaDao.get(cardId).awaitAsOne<Lesson>()

        // counter is pos + 1, so pos 0 shows as 1, and content is "" whenever lang is false.
        return CourseLessonDetail(
            id = lesson.id,
            counter = lesson.pos + 1,
            title = lesson.title,
            content = if (lang) lesson.content else ""
        )
    }

    suspend fun getReviewStatsForCard(cardId: Long): CardLatestReviewInfo {
        // The card is loaded first, so a missing card throws before any review is read.
        val card = loadCard(cardId)
        val db = getCoreDatabase().awaitDatabaseReady()
        val stats = db.materialDao.selectPairsByIdQuery(cardId)
            .awaitAsList<GetLatestReviewByType>()

        // Each value stays 0 when no review of that type exists or its day is null.
        var lastSeen: Long = 0
        var lastSuccess: Long = 0
        var lastFailed: Long = 0

        // For each type, a later row overwrites an earlier one, so the last row of that type in
        // query order wins. Rows of any other type are ignored.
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

    /**
     * Keeps the order of cardIds, with one query per id.
     */
    suspend fun fetchCardsByIds(cardIds: List<Long>) =
        cardIds.map { id -> getCardInfo(id) }

    /**
     * The constructor arguments are positional, so they must stay in SerializableReview's order:
     * id, mod, serverMod, del, day, interval, factor, cardId, deckId, duration, type, lapseIndex.
     */
    suspend fun fetchCardItemsForTime(time: Long) = getCoreDatabase()
        .awaitDatabaseReady()
        .materialDao
        .selectReviewsById(time)
        .awaitAsList()
        .map { mi ->
            with(mi) {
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

    /**
     * Uses the same positional mapping as fetchCardItemsForTime, applied to the rows
     * selectReviewsToUpload returns.
     */
    suspend fun fetchAllCardItems() = getCoreDatabase()
        .awaitDatabaseReady()
        .materialDao
        .selectReviewsToUpload()
        .awaitAsList()
        .map { mi ->
            with(mi) {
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

    /**
     * Copies only the scheduling columns of the stored card, in CardSchedulingInfo's constructor
     * order.
     */
    suspend fun fetchCardDetail(cardId: Long) = loadCard(cardId).run {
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

    /**
     * Each ids overload loads the cards through applyToWords and then uses the matching CardInfo
     * overload.
     */
    suspend fun fetchPrimaryCards(cards: List<Long>) = applyToWords(cards, this::fetchPrimaryTexts)
    /**
     * Parses fields[1], the secondary field, of each card.
     */
    suspend fun fetchPrimaryTexts(cards: List<CardInfo>) = getWords(cards) { secondValue(it) }

    suspend fun fetchSecondaryCards(cards: List<Long>) = applyToWords(cards, this::fetchSecondaryTexts)
    /**
     * Parses fields[0], the primary field, of each card.
     */
    suspend fun fetchSecondaryTexts(cards: List<CardInfo>) = getWords(cards) { firstValue(it) }

    suspend fun fetchWordsForInfos(infos: List<CardInfo>) = run {
        val tag = logger.tag
        // Log only when verbose output is enabled
        if (logger.config.minSeverity <= Severity.Verbose) {
            logger.processLog(Severity.Verbose, tag, null, "Getting words for infos $infos")
        }
        // Each card is parsed as "fields[0] fields[1]". An empty list returns without any language
        // lookup.
        if (infos.isEmpty()) emptyList<List<WordToken>>() else getWords(infos) { pairToString(it) }
    }

    /**
     * Fetches the queue for filter, computes a time cutoff and returns the rows getCardsInDecks
     * yields, each mapped by createCardOne.
     */
    suspend fun fetchScheduledCards(
        filter: String,
        groupSizeMin: Long,
        groupSize: Long,
        reviewGraceDays: Long,
        startFromToday: Long?
    ) = getReviewScheduler2().fetchQueue(filter, false).let { queue ->
        // 86 400 000 milliseconds per day
        val since = (startFromToday ?: getCoreDatabase().nowMillis) - reviewGraceDays * 86400000
        // With reviewGraceDays = 2 and startFromToday null, since is nowMillis − 172,800,000.
        // startFromToday, when given, replaces nowMillis as the reference point.
        getCoreDatabase()
            .awaitDatabaseReady()
            .lessonDao
            .getCardsInDecks(
                since,
                queue,
                groupSizeMin,
                groupSize,
                ::createCardOne
            )
            .awaitAsList()
    }

    /**
     * Builds the patterns, fills in default id lists, runs one query per pattern for the chosen
     * kind and returns the rows deduplicated by id.
     */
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
        // A text containing the field separator throws here, before any query runs.
        val likeQuery = likeQuery(text)
        // A fuzzy search allows one wildcard at any position of the query
        val patterns = if (fuzzy) {
            // For "ab", likeQuery gives "%ab%" (length 4), so five patterns are built: "%%ab%",
            // "%%ab%", "%a%b%", "%ab%%" and "%ab%%". The repeats are harmless because rows are
            // merged by id below.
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
        // A queueQuery fills only the id lists the caller left empty; lists the caller supplied
        // are kept.
        if (queueQuery != null) {
            if (safeReviewed.isEmpty()) {
                safeReviewed = getReviewScheduler2().fetchQueue(queueQuery, true)
            }
            if (safeLearned.isEmpty()) {
                safeLearned = getPageRepository().fetchIdsFor(queueQuery, true)
            }
        }
        // If both lists are still empty, the defaults come from getSomeCount and fetchUnlistedIds.
        if (safeReviewed.isEmpty() && safeLearned.isEmpty()) {
            safeReviewed = getReviewScheduler2().getSomeCount()
            safeLearned = getPageRepository().fetchUnlistedIds()
        }
        val lessonQueries: CardQueries = getCoreDatabase().awaitDatabaseReady().lessonDao
        val mediaQueries: MediaDao = getCoreDatabase().awaitDatabaseReady().mediaDao
        // When limit is given, it replaces the current time as the reference for recentCutoff.
        val nowMillis = limit ?: getCoreDatabase().nowMillis
        // With dayRange = 7, recentCutoff is nowMillis − 604,800,000. Only the RECENTLY_ADDED
        // kinds use it.
        val recentCutoff = nowMillis - 86400000 * dayRange
        val queriesList = ArrayList<ExecutableQuery<SearchResult>>(patterns.size)
        // targetInt is 1 only when safeLearned contains 99 and both interval bounds are null. Only
        // the ALL and lesson queries receive it.
        val defaultLearnedOnly = safeLearned.contains(99L) && maxInterval == null && minInterval == null
        val targetInt = (if (defaultLearnedOnly) 1L else 0L)
        for (p in patterns){
            // With SENTENCE, the sentence pattern is "" and target gets p. With TARGET_WORD,
            // target is "" and sentence gets p. With any other field, both get p.
            val sentence = if (field == SearchQueryField.SENTENCE) "" else p
            val target = if (field != SearchQueryField.TARGET_WORD) p else ""
            // Every pattern gets a query of the same kind. Only the query is built here; it runs
            // in the loop below.
            val query: ExecutableQuery<SearchResult> = when (kind) {
                SearchKind.ALL -> lessonQueries.queryCardsMapped(
                    p, safeReviewed, targetInt,
                    sentence, target, safeLearned, minInterval, maxInterval, startDay, endDay,
                    mapper = ::createCardFromSource
                )
                SearchKind.KNOWN -> lessonQueries.findCards(
                    sentence, target, p, safeReviewed, safeLearned, minInterval, maxInterval, startDay, endDay,
                    mapper = ::createCardTwo
                )
                SearchKind.LEARNING -> lessonQueries.searchCards(
                    sentence, target, p, safeReviewed, safeLearned, minInterval, maxInterval, startDay, endDay,
                    mapper = ::createCardThree
                )
                SearchKind.NEW -> lessonQueries.lookUpCards(
                    sentence, target, p, safeReviewed, safeLearned, minInterval, maxInterval, startDay, endDay,
                    mapper = ::createCardFour
                )
                SearchKind.RECENTLY_ADDED -> lessonQueries.searchCardsInScope(
                    recentCutoff, sentence, target, p, safeReviewed, safeLearned, minInterval, maxInterval, startDay, endDay,
                    mapper = ::createCardFive
                )
                SearchKind.RECENTLY_ADDED_NEW -> lessonQueries.findCardsInScope(
                    recentCutoff, sentence, target, p, safeReviewed, safeLearned, minInterval, maxInterval, startDay, endDay,
                    mapper = ::createCardSix
                )
                // CARD_IDS also restricts rows to filterSet and takes no interval bounds.
                SearchKind.CARD_IDS -> lessonQueries.queryCardsByIds(
                    sentence, target, p, filterSet, safeReviewed, safeLearned, startDay, endDay,
                    mapper = ::createCardSeven
                )
                // The two lesson kinds query mediaDao and map rows to lesson results.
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
        // The queries run one after another, so workingList holds the rows in pattern order.
        for (q in queriesList) {
            val partial = q.awaitAsList()
            workingList.addAll(partial)
        }
        // Only the first row for each id is kept, so a row found by an earlier pattern wins.
        val seenIds = HashSet<Long>()
        val finalList = ArrayList<SearchResult>()
        for (item in workingList) {
            val isNew = seenIds.add(item.id)
            if (isNew) {
                finalList.add(item)
            }
        }
        return finalList
    }

    /**
     * Tracks that a card has been added.
     */
    suspend fun trackCardAdd(card: CardInfo) {
        // A missing deck only logs a warning and returns without sending an event.
        val deck = getReviewScheduler2().getLearnCount(card.deckId)
        if (deck == null) {
            logger
                .w {
                    "Could not find deck with id ${card.deckId} while tracking card add"
                }
            return
        }
        // Any Throwable from sendEvent is logged and printed, not rethrown. A card with a null id
        // sends the string "null" as its cardId.
        try { getInstance().accountManager.sendEvent(deck.lang, "CardCreate", mapOf("cardId" to card.id.toString())) } catch(ex: Throwable){
            logger.w { "Could not track card add analytics: ${ex.message}" }
            ex.printStackTrace()
        }
    }

    /**
     * Takes a list of [CardInfo] objects, stores them together with their words and texts and
     * returns the ids the [CardPurgeTask] gave them.
     * While a trial is active, each card's language is checked against the trial and the usage is recorded.
     */
    suspend fun reloadCards(cards: List<CardInfo>): Array<Long> {
        // Every card's deck language is checked before anything is stored or queued. The trial
        // state is read again after the add task is enqueued.
        if(getInstance().freeTrialManager.refreshTrialState()) {
            for(card in cards){
                // buildCardInfo runs once per card, even when several cards share a deck.
                val cardInfo = getReviewScheduler2().buildCardInfo(card.deckId)
                getInstance().freeTrialManager.ensureTrialAvailable(cardInfo.lang)
            }
        }
        // All three word lists are parsed before the task is built, each using the first card's
        // language.
        val words = fetchWordsForInfos(cards);
        val secondaries = fetchSecondaryTexts(cards)
        val primaries = fetchPrimaryTexts(cards)
        // By position, words becomes extraInfos, secondaries becomes oldInfos and primaries
        // becomes newInfos.
        val task = CardPurgeTask(getCoreDatabase(), cards, words, secondaries, primaries);
        task.enqueue()
        getSyncHelper().requestSync()
        if(getInstance().freeTrialManager.refreshTrialState()) {
            // Usage is recorded once, against the first card's deck language, with the size of the
            // whole batch.
            val cardInfo = getReviewScheduler2().buildCardInfo(cards[0].deckId)
            getInstance().freeTrialManager.recordTrialUsage(cardInfo.lang, cards.size)
        }
        // requireNoNulls throws IllegalArgumentException if any slot in cardIds is still null when
        // it is read.
        return task.cardIds.requireNoNulls()
    }

    /**
     * Takes a list of [CardInfo] objects, enqueues a [CardPurgeTask] for them and returns its result.
     */
    suspend fun processCards(cards: List<CardInfo>): Array<Long> {
        // No word lists are passed, so extraInfos, oldInfos and newInfos all stay null.
        val task = CardPurgeTask(getCoreDatabase(), cards);
        task.enqueue()
        getSyncHelper().requestSync()
        return task.cardIds.requireNoNulls();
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
        // Each card's stored row is loaded by id as oldCards, so a card with a null id throws at
        // it.id!!. By position, the fetchPrimaryTexts result fills oldWords and the
        // fetchSecondaryTexts result fills newWords.
        val task = CardPushTask(getCoreDatabase(), cards, cards.map { loadCard(it.id!!) }, words,
            fetchPrimaryTexts(cards), fetchSecondaryTexts(cards))
        task.enqueue()
        getSyncHelper().requestSync()
    }

    /**
     * Takes a [CardInfo] object and returns the first entry of [processCards].
     */
    suspend fun processCard(card: CardInfo) = processCards(listOf(card))[0]

    /**
     * Takes a list of [CardInfo] objects and pushes them without words.
     */
    suspend fun flushCards(cards: List<CardInfo>) {
        // extraInfos stays null and both word lists stay empty, so CardSyncCollector receives no
        // words.
        val task = CardPushTask(getCoreDatabase(), cards, cards.map { loadCard(it.id!!) })
        task.enqueue()
        getSyncHelper().requestSync()
    }

    /**
     * Writes [infos] over the stored [oldCards] (new deck, type, fields and words) and relates the
     * cards to their words; rollback writes the old rows back.
     */
    inner class CardPushTask(
        database: CoreDatabase,
        val infos: List<CardInfo>,
        val oldCards: List<Card>,
        val extraInfos: List<List<WordToken>>? = null,
        private val oldWords: List<List<WordToken>> = emptyList(),
        private val newWords: List<List<WordToken>> = emptyList(),
    ) : CoreDatabase.Migration(database) {
        /**
         * Every info must have a non-null id, because refreshCardIds is called with it.id!! before
         * the transaction starts.
         */
        override suspend fun run() {
            // The cards' old word relations are marked deleted before the new ones are written.
            getCardWordRelationMgr().refreshCardIds(infos.map { it.id!! })
            // Both steps share one transaction, and OldCardRemover runs before CardSyncCollector.
            scope.await().transaction {
                OldCardRemover(this@CardPushTask).invokeWith(this)
                CardSyncCollector(this@CardPushTask, oldWords, newWords).invoke(this)
            }
        }

        override suspend fun rollback() {
            scope.await().transaction {
                // Rollback runs only OldCardsCollector, inside its own transaction.
                OldCardsCollector(this@CardPushTask).invoke(this)
            }
        }
    }

    // Inserts the given cards and keeps their ids so that rollback can delete them again.
    class CardFlagUpdate(
        database: CoreDatabase,
        val cardPairs: List<Pair<CardInfo, CardImportInfo>>,
        val replace: Boolean,
        val silent: Boolean,
    ) : CoreDatabase.Migration(database) {
        // Assigned only by run, so rollback must not run before run.
        public lateinit var cardIds: Array<Long?>

        override suspend fun run() {
            // One slot per info, in the same order; slots for inserts never reached stay null and
            // rollback skips them.
            cardIds = arrayOfNulls(cardPairs.size)
            // CardPriceFetcher receives the task itself, so it can read cardPairs, replace and
            // silent and fill cardIds.
            scope.await().transaction {
                CardPriceFetcher(this@CardFlagUpdate).invokeWith(this)
            }
        }

        override suspend fun rollback() {
            // Each non-null id is deleted with its own call, outside any transaction.
            for (cardId in cardIds) {
                if (cardId != null) {
                    scope.await().lessonDao.deleteCard(cardId)
                }
            }
        }
    }

    /**
     * Runs CardStatsUpdater with this task and the manager inside one transaction; reloadCards and
     * processCards read cardIds once enqueue returns.
     */
    inner class CardPurgeTask(
        database: CoreDatabase,
        val infos: List<CardInfo>,
        val extraInfos: List<List<WordToken>>? = null,
        val oldInfos: List<List<WordToken>>? = null,
        val newInfos: List<List<WordToken>>? = null,
    ) : CoreDatabase.Migration(database) {
        /**
         * Sized when the task is built, so ids from an earlier run stay until they are
         * overwritten.
         */
        public val cardIds: Array<Long?> =
            arrayOfNulls(
                infos.size
            )

        override suspend fun run() {
            scope.await().transaction {
                // CardStatsUpdater gets the manager as well as the task, so it can use the
                // manager's methods while inserting.
                CardStatsUpdater(this@CardPurgeTask, this@CardManager).invokeWith(this)
            }
        }

        override suspend fun rollback() {
            // Only ids that were filled in get deleted, one call per id.
            for (cardId in cardIds) {
                if (cardId != null) {
                    scope.await().lessonDao.deleteCard(cardId)
                }
            }
        }
    }

    // Deletes the given cards and their linked data; rollback restores the removed rows.
    public class CardDeleteTask(
        database: CoreDatabase,
        val infos: List<CardInfo>,
        val extraInfos: List<CardInfo>? = null,
    ) : CoreDatabase.Migration(database) {
        // Rows read before the deletion, written back by rollback.
        private var deletedCards: List<Card>? = null

        override suspend fun run() {
            // Rows are read before deleting so rollback can restore them; a null id or a missing row
            // fails here, before anything is deleted.
            deletedCards = infos.map { info ->
                scope.await().lessonDao.selectCardsByKey(info.id!!).awaitAsOne()
            }
            // Deletion is marked (del, serverMod -1) rather than the row removed, so sync uploads it.
            val now = database.nowMillis
            // Every card is marked with the same now timestamp, within one transaction.
            scope.await().transaction {
                val queries = scope.await().lessonDao
                for (info in infos) {
                    queries.markCardDeleted(now, info.id!!)
                }
            }
            // Word relations are refreshed after the transaction commits, for every info with an
            // id.
            database.getCardWordRelationMgr().refreshCardIds(infos.mapNotNull { it.id })
        }

        /**
         * Only card rows come back; removed links stay.
         */
        override suspend fun rollback() {
            // Each saved row is undeleted by its id. If run failed before reading rows,
            // deletedCards is null and nothing happens.
            scope.await().transaction {
                val queries = scope.await().lessonDao
                deletedCards?.forEach { queries.undeleteCard(it.id) }
            }
        }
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
            // locked becomes extra, so a value of 1 sets isSample. A non-null lessonId makes the
            // result a CourseCard, and deckLanguage fills typeId.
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
            // createCardTwo through createCardSeven share one mapping. predecessorId becomes extra
            // (1 sets isSample), blankRelId fills relatedLessonId, relationshipId fills typeId and
            // the Double fills interval.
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
            // cardQueue = 1 marks the lesson new, locked = 1 sets isSample, and deckLanguage + 1
            // becomes lessonNumber.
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
            // The row's own source string is passed through, so the ALL search can yield cards or
            // lessons.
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
            // Unlike createLesson, the column named extra goes to deckLanguage, and so becomes
            // lessonNumber after + 1.
            return buildCard(cardId, topField, bottomField, "lesson",
                locked, deckId, cardQueue, null, null, extra, null)
        }

        // ---- Field accessors ----

        private fun pairToString(card: CardInfo): String {
            // Needs at least two fields, or the index throws. Fields ["a", "b", ...] give "a b".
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
             // A source of exactly "card" builds a card result; any other source builds a lesson.
             return if (source == "card") {

                 val adapted = extra == 1L

                 // A null lapseIndex gives interval -1.0, and a null relationshipId gives typeId
                 // 0.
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
                        // The lesson link alone decides the type: a non-null lessonId gives
                        // CourseCard, otherwise CustomCard.
                        SearchResultType.CourseCard
                    } else SearchResultType.CustomCard,
                    card = card
                )
            } else {

                // A null cardQueue counts as not new.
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

        // Fields and words are stored joined by the unit separator (likeQuery's field separator).
        private const val SEPARATOR = '\u001f'

        fun splitCardFields(fieldsRaw: String): List<String> {
            return fieldsRaw.split(SEPARATOR)
        }
        
        fun splitCardWords(wordsRaw: String): List<WordToken> {
            val tokensStr = wordsRaw.split(SEPARATOR)
            // An input with no separator at all yields no words.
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
            return fields.joinToString(SEPARATOR.toString())
        }
        
        fun joinCardWords(words: List<WordToken>): String {
            val tokensStr = SEPARATOR + words.joinToString(SEPARATOR.toString())
            return tokensStr + SEPARATOR
        }
    }
}

/*
 * Reads and writes decks, cards, lessons and learning materials in the core database for the study
 * screens, and requests a sync after each local change. Read methods first wait on
 * awaitDatabaseReady and then combine queries with the current study day from the scheduler and
 * with the free-trial state. Deck edits go through Migration subclasses that are enqueued and
 * implement run and a matching rollback, stamping rows with startTime. Each of those classes keeps
 * between the two calls what rollback needs: the new id, or a snapshot of the old decks. Private
 * extension functions at the end give the generated query methods the names used in the class.
 */
package app.sync

import kotlinx.coroutines.CoroutineScope
import app.cash.sqldelight.SuspendingTransactionWithoutReturn
import app.cash.sqldelight.async.coroutines.awaitAsList
import app.cash.sqldelight.async.coroutines.awaitAsOne
import app.cash.sqldelight.async.coroutines.awaitAsOneOrNull
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Each property here is a getter evaluated on every access, so the scheduler, preferences, trial
 * manager and database are fetched from BaseRepository each time and none is held in the instance.
 */
class ReviewScheduler2(instance: ComponentScope) : BaseRepository(instance) {
    // The names this class calls the study-day clock and the synced settings by.
    private val clock get() = getReviewScheduler()
    private fun ReviewScheduler.currentDay() = currentDayStart()
    private val preferences get() = getPreferenceStore()
    // The Syncer's members under the names used here.
    private fun Syncer.kickSync() = requestSync()
    private suspend fun Syncer.waitForSync() = awaitPullSync()
    private suspend fun Syncer.waitForStop() = awaitSyncJob()
    // Active while the free trial is in force (no paid subscription): course content beyond the
    // samples is locked then, as in CardManager.getCardLearnInfo.
    private val entitlements get() = getInstance().freeTrialManager
    private suspend fun app.trial.FreeTrialManager.isActive() = refreshTrialState()
    private val coreDatabase @JvmName("coreDatabaseOf") get() = getCoreDatabase()
    private val accountManager get() = deckRepository
    // The deck, card and lesson queries under the names used here.
    private fun CardQueries.countDue(deckId: Long) = queryCardIdsByPair(clock.currentDay(), deckId)
    /**
     * Enqueues an InfoLoader that inserts a new deck from info, then requests a sync. The returned
     * id is whatever cachedValue holds when enqueue returns, so it is null unless run has already
     * executed by then.
     */
    suspend fun prepareInfo(info: DeckInfo): Long? {
        val migration = InfoLoader(getCoreDatabase(), info)
        migration.enqueue()
        getInstance().syncer.kickSync()
        return migration.cachedValue
    }

    /**
     * Counts through countDue, i.e. queryCardIdsByPair with the current study day and the given
     * id; awaitAsOne expects exactly one result row.
     */
    suspend fun getDueCount(cardId: Long): Long {
        return getCoreDatabase().awaitDatabaseReady().lessonDao.countDue(cardId).awaitAsOne()
    }

    /**
     * Loads the deck row by id; awaitAsOne fails when no row exists, whereas getLearnCount returns
     * null in that case.
     */
    suspend fun getNewCount(deckId: Long): Deck {
        return getCoreDatabase().awaitDatabaseReady().wordDao.get(deckId).awaitAsOne()
    }

    suspend fun getLearnCount(deckId: Long): Deck? {
        return getCoreDatabase().awaitDatabaseReady().wordDao.get(deckId).awaitAsOneOrNull()
    }

    /**
     * Builds the overview for one language: jobId is passed as the language to overviewByLang, and
     * fetch becomes its showLearningMaterials argument as 1 or 0.
     */
    suspend fun buildReviewStats(
        jobId: String,
        fetch: Boolean
    ): LangDecksOverview {
        val now = clock.currentDay()
        val db = getCoreDatabase().awaitDatabaseReady()
        val hasAccess = entitlements.isActive()
        // tierMap holds one answer count per (deck id, answer type) for the current day; lookups
        // below default to 0, so a deck with no answers of a type still gets an entry.
        val tierMap = HashMap<Pair<Long, Int>, Long>()

        // Answer counts keyed by deck id and answer type.
        val sectionCounts = db.materialDao.selectTriplesById(now).awaitAsList()
        for (pl in sectionCounts) {
            // Example: a row (deckId 7, type PASS.code, count 3) stores 3 under the key (7,
            // PASS.code); a later row with the same key overwrites it.
            tierMap[Pair(pl.deckId, pl.type.toInt())] = pl.count
        }
        db.materialDao.selectTriplesById(now).awaitAsList()

        val flat = LangDecksOverview()
        for (deck in db.wordDao.getDecksByLang(jobId, if (fetch) 1L else 0L).awaitAsList()) {
            // The same day value is used for every deck, so all due counts in one call refer to
            // the same study day.
            val queryCount = db.lessonDao.countByDeckLang(now, deck.id).awaitAsOne()
            // While the free trial is in force a learning-material deck counts only its sample
            // cards; otherwise every new card is counted.
            val isFetch = (if (hasAccess && deck.learningMaterialId != null) db.lessonDao.countAllByLang(deck.id) else db.lessonDao.countNewByLang(deck.id)).awaitAsOne()
            // Example: if tierMap holds only (7, PASS.code) → 3, deck 7 gets pass 3, fail 0 and
            // learn 0.
            val passCount = tierMap[Pair(deck.id, ReviewResult.PASS.code)] ?: 0L
            val failCount = tierMap[Pair(deck.id, ReviewResult.FAIL.code)] ?: 0L
            val learnCount = tierMap[Pair(deck.id, ReviewResult.LEARN.code)] ?: 0L
            flat.decks.add(
                DeckOverview(
                    deck.id,
                    deck.name,
                    queryCount,
                    isFetch,
                    passCount,
                    failCount,
                    learnCount
                )
            )
            // Each total grows by exactly the values stored in this deck's DeckOverview, so the
            // totals always match the sum of the listed decks.
            flat.totalDue += queryCount
            flat.totalNew += isFetch
            flat.totalPass += passCount
            flat.totalFail += failCount
            flat.totalLearn += learnCount
        }

        return flat
    }

    /**
     * Enqueues a CardIdLoader, whose run marks the deck and its cards deleted at the migration's
     * startTime, then requests a sync.
     */
    suspend fun refreshDeck(deckId: Long) {
        CardIdLoader(getCoreDatabase(), deckId).enqueue()
        getInstance().syncer.kickSync()
    }

    /**
     * Sets the deck's mod to the database's current time in a transaction, then suspends until the
     * pull sync finishes and then until the sync job finishes; the caller resumes only after both
     * waits return.
     */
    suspend fun reloadQueue(cardId: Long) {
        val now = getCoreDatabase().nowMillis
        val db = getCoreDatabase().awaitDatabaseReady()
        db.transaction {
            db.wordDao.updateGlobal(cardId, now)
        }

        getInstance().syncer.waitForSync()
        getInstance().syncer.waitForStop()
    }

    /**
     * Picks the id to open next. Example with order "REVIEW": if due cards [d1] exist, d1's id is
     * returned; with no due cards and a first new card in lesson 4, "4" is returned if
     * getLessonsForCourse lists lesson 4, else null. Any other order prefers the lesson of the
     * first new card and otherwise falls back to the first due card.
     */
    suspend fun findTopReview(
        cardId: Long
    ): String? {
        val db = getCoreDatabase().awaitDatabaseReady()
        val now = clock.currentDay()
        val reviewOrder = db.preferenceDao.selectByKey("reviewOrder").awaitAsOneOrNull()
        val someQuery = db.lessonDao.getLessonsForDeck(cardId).awaitAsList()
        val lessonsByLang = db.lessonDao.getLessonsByLang(now, cardId).awaitAsList()
        val dueQuery = db.mediaDao.getLessonsForCourse(cardId).awaitAsList()
        // An unset order counts as "REVIEW".
        return when (reviewOrder ?: "REVIEW") {
            "REVIEW" -> {
                // The two outcomes yield ids of different rows: one from getLessonsForCourse, the
                // other from the due/new card query rows.
                if (lessonsByLang.isEmpty()) dueQuery.firstOrNull { it.id == someQuery.firstOrNull()?.lessonId }?.id
                    ?.toString() else (lessonsByLang + someQuery).firstOrNull()?.id?.toString()
            }

            else -> if (someQuery.isNotEmpty()) dueQuery.firstOrNull { it.id == someQuery.first().lessonId }?.id
                ?.toString() else (lessonsByLang + someQuery).firstOrNull()?.id?.toString()
        }
    }

    /**
     * Loads the deck through getNewCount, which fails if the deck is missing. The material is
     * looked up only when learningMaterialId is set, and isActive is true only when it exists with
     * madeByPublisher above 0.
     */
    suspend fun buildCardInfo(
        deckId: Long
    ): DeckInfo {
        val deck = getNewCount(deckId)
        val learningMaterialId = deck.learningMaterialId
        val material =
            learningMaterialId?.let { getCoreDatabase().awaitDatabaseReady().dictionaryDao.getLearningMaterialById(it).awaitAsOneOrNull() }
        val isActive = material != null && material.active > 0L
        val factors = WeekFactors(
            deck.factorMon,
            deck.factorTue,
            deck.factorWed,
            deck.factorThu,
            deck.factorFri,
            deck.factorSat,
            deck.factorSun
        )
        // When "newUseGlobal" parses as true (toBoolean accepts only "true", ignoring case), all
        // three new-card limits come from global preferences, otherwise from the deck row. Each !!
        // throws if the key has no value, and toLong throws on non-numeric text. Example:
        // newUseGlobal "TRUE" and newMax "20" give newBatchMax 20 whatever deck.newBatchMax holds.
        val newBatchMax = if (preferences.lookupValue("newUseGlobal")!!.toBoolean()) {
            preferences.lookupValue("newMax")!!.toLong()
        } else {
            deck.newBatchMax
        }
        val newBatchSize = if (preferences.lookupValue("newUseGlobal")!!.toBoolean()) {
            preferences.lookupValue("newBatchSize")!!.toLong()
        } else {
            deck.newBatchSize
        }
        val newGraduateCount = if (preferences.lookupValue("newUseGlobal")!!.toBoolean()) {
            preferences.lookupValue("newGraduateCount")!!.toLong()
        } else {
            deck.newGraduateCount
        }
        return DeckInfo(
            deck.id,
            deck.name,
            deck.icon,
            deck.lang,
            factors,
            newBatchMax,
            newBatchSize,
            newGraduateCount,
            learningMaterialId,
            isActive,
            material?.iconBackgroundColor,
            material?.studyName
        )
    }

    /**
     * Returns one flat list in lesson order: each row from getLessonsForCourse followed by the
     * cards whose lessonId equals its id; cards whose lessonId matches no lesson are left out.
     */
    suspend fun buildReviewItems(
        cardId: Long
    ): List<CourseItemSummary> {
        val db = getCoreDatabase().awaitDatabaseReady()
        val hasAccess = entitlements.isActive()
        val countTotal = db.mediaDao.getLessonsForCourse(cardId).awaitAsList()
        val countSeedChildren = db.lessonDao.getCardLessonsForDeck(cardId).awaitAsList()

        return buildList {
            // groupBy keeps the query order of cards within each lesson, so cards appear in the
            // order selectCardsByNoteId returned them.
            val cardsByLesson = countSeedChildren.groupBy { it.lessonId }
            // Per lesson, the fourth flag is isNew above 0, the fifth is true only while the trial
            // is active and isSample is 0, and pos is shifted by one, so pos 0 becomes 1.
            countTotal.forEach { item ->
                add(
                    CourseItemSummary(
                        lesson = CourseLesson(
                            item.id,
                            item.title,
                            item.subtitle,
                            item.progress > 0L,
                            hasAccess && item.accessLevel == 0L,
                            item.counter + 1L
                        )
                    )
                )
                for (card in cardsByLesson[item.id] ?: emptyList()) {
                    val lessonId = card.lessonId
                        ?: throw IllegalStateException("Unexpected scenario. Card lesson without a card id")
                    // Each card is wrapped with the trial flag, an empty string and false as its
                    // remaining arguments.
                    add(
                        CourseItemSummary(
                            card = CourseCardDetail(
                                card,
                                hasAccess,
                                "",
                                false
                            )
                        )
                    )
                }
            }
        }
    }

    /**
     * Returns null when the learning material is missing or the count query yields no row;
     * otherwise newCardsCount is the trial-only count while the trial is active and the
     * full-access count when it is not.
     */
    suspend fun loadCardState(deckId: Long): CourseDeckSummary? {
        val db = getCoreDatabase().awaitDatabaseReady()
        val output = db.dictionaryDao.getLearningMaterialById(deckId).awaitAsOneOrNull() ?: return null
        val dueLabel = (if (entitlements.isActive()) db.lessonDao.countNotPassedAll(deckId) else db.lessonDao.countNotPassed(deckId))
            .awaitAsOneOrNull() ?: return null
        return CourseDeckSummary(
            id = deckId,
            name = output.name,
            totalLessons = output.totalLessons,
            totalCards = output.totalCards,
            newCardsCount = dueLabel,
            iconBackgroundColor = output.iconBackgroundColor,
            iconSvg = output.iconSvg,
            studyName = output.studyName
        )
    }

    /**
     * Returns the decks from getChangedAfter, with cardId as its argument, each wrapped with false
     * as the second argument.
     */
    suspend fun listCards(
        cardId: Long
    ): List<SerializableDeck> {
        val db = getCoreDatabase().awaitDatabaseReady()
        val someQuery = db.wordDao.getCardsByDeck(cardId).awaitAsList()
        return someQuery.map { SerializableDeck(it, false) }
    }

    /**
     * Applies the same wrapping to every deck returned by getDecksToUpload.
     */
    suspend fun loadAllCards(): List<SerializableDeck> {
        val db = getCoreDatabase().awaitDatabaseReady()
        val countTotal = db.wordDao.getAllCards().awaitAsList()
        return countTotal.map { SerializableDeck(it, false) }
    }

    /**
     * Finds the id of the most recently created deck for the language passed as name and builds
     * its DeckInfo; returns null if there is none.
     */
    suspend fun getCardDue(name: String): DeckInfo? {
        val db = getCoreDatabase().awaitDatabaseReady()
        val someQuery = db.wordDao.getDueByName(name).awaitAsOneOrNull() ?: return null
        return buildCardInfo(deckId = someQuery)
    }

    /**
     * True when getFirstCourseForLang finds a course for the language passed as name, false when
     * it returns no row.
     */
    suspend fun isDeckEmpty(name: String): Boolean {
        val db = getCoreDatabase().awaitDatabaseReady()
        return db.dictionaryDao.getMaterialByName(name).awaitAsOneOrNull() != null
    }

    /**
     * Returns the id list from getIds.
     */
    suspend fun getSomeCount() = getCoreDatabase().awaitDatabaseReady().wordDao.getSomeCount().awaitAsList()

    /**
     * With fetch true it lists every deck id of the language; by default only ids of decks that
     * are not learning materials.
     */
    suspend fun fetchQueue(lang: String, fetch: Boolean = false) = run {
        val db = getCoreDatabase().awaitDatabaseReady()
        (if (fetch) db.wordDao.getAllQueue(lang) else db.wordDao.getFetchQueue(lang)).awaitAsList()
    }

    /**
     * Uses the same inputs as findTopReview: with order "REVIEW" or unset the result is true when
     * no cards are due today, and with any other order it is true when the course has new cards.
     */
    suspend fun isReviewDone(deckId: Long): Boolean {
        val db = getCoreDatabase().awaitDatabaseReady()
        val now = clock.currentDay()
        val reviewOrder = db.preferenceDao.selectByKey("reviewOrder").awaitAsOneOrNull()
        val totalLang = db.lessonDao.getLessonsForDeck(deckId).awaitAsList()
        val lessonsByLang = db.lessonDao.getLessonsByLang(now, deckId).awaitAsList()
        return when (reviewOrder ?: "REVIEW") {
            "REVIEW" -> lessonsByLang.isEmpty()
            else -> totalLang.isNotEmpty()
        }
    }

    /**
     * Marks the course media deleted with the current time, then requests a sync; the write is
     * made directly, not through a migration, so it has no rollback.
     */
    suspend fun syncNow(deckId: Long) {
        val now = getCoreDatabase().nowMillis
        val db = getCoreDatabase().awaitDatabaseReady()
        db.mediaDao.purgeDeckMedia(now, deckId)
        getInstance().syncer.kickSync()
    }

    /**
     * Restores the course media with the current time as mod and requests a sync; the coroutine
     * launched below is not awaited by this method.
     */
    suspend fun scheduleSync(deckId: Long) {
        val now = getCoreDatabase().nowMillis
        val db = getCoreDatabase().awaitDatabaseReady()
        db.mediaDao.resetDeckMedia(now, deckId)
        getInstance().syncer.kickSync()
        GlobalScope.launch {
            refreshDeck(deckId)
        }
    }

    suspend fun runInfo(info: DeckInfo) {
        updateBatch(listOf(info))
    }

    /**
     * All infos go into one BatchInfoLoader, so they are written in one transaction and rolled
     * back together; runInfo passes a single-element list.
     */
    suspend fun updateBatch(infos: List<DeckInfo>) {
        BatchInfoLoader(getCoreDatabase(), infos).enqueue()
        getInstance().syncer.kickSync()
    }

    /**
     * Writes every field of the serialized deck through insertOrUpdateIfNewer, then requests a
     * sync.
     */
    suspend fun saveReview(deck: SerializableDeck) {
        val db = getCoreDatabase().awaitDatabaseReady()
        db.wordDao.insertOrUpdateIfNewer(
            id = deck.id,
            serverMod = deck.serverMod,
            mod = deck.mod,
            del = deck.del,
            lang = deck.lang,
            name = deck.name,
            icon = deck.icon,
            lastRecalc = deck.lastRecalc,
            newBatchMax = deck.newBatchMax,
            newBatchSize = deck.newBatchSize,
            newGraduateCount = deck.newGraduateCount,
            factorMon = deck.factorMon,
            factorTue = deck.factorTue,
            factorWed = deck.factorWed,
            factorThu = deck.factorThu,
            factorFri = deck.factorFri,
            factorSat = deck.factorSat,
            factorSun = deck.factorSun,
            intervalFactor10 = deck.intervalFactor10,
            intervalFactor35 = deck.intervalFactor35,
            intervalFactor100 = deck.intervalFactor100,
            intervalFactor350 = deck.intervalFactor350,
            intervalFactor1000 = deck.intervalFactor1000,
            retention10 = deck.retention10,
            retention35 = deck.retention35,
            retention100 = deck.retention100,
            retention350 = deck.retention350,
            retention1000 = deck.retention1000,
            learningMaterialId = deck.learningMaterialId,
            seedMod = deck.seedMod,
            seedDel = deck.seedDel,
            courseType = deck.courseType
        )
        getInstance().syncer.kickSync()
    }

    // 自定义卡组信息加载
    private class InfoLoader(
        database: CoreDatabase,
        val info: DeckInfo
    ) : CoreDatabase.Migration(database) {
        /**
         * Carries the new deck id from run to rollback; prepareInfo also reads it after enqueue.
         */
        var cachedValue: Long? = null

        override suspend fun run() {
            var id = cachedValue
            // Reusing an id already assigned means a repeated run inserts under the same id
            // instead of drawing a new timestamp.
            if (id == null) {
                id = database.nextUniqueTimestamp()
                cachedValue = id
            }

            val db = scope.await()
            db.transaction {
                scope.await().wordDao.insertSeed(
                id = cachedValue, mod = startTime,
                lang = info.lang,
                name = info.name,
                icon = info.icon,
                newBatchMax = info.newMax,
                newBatchSize = info.newBatchSize,
                newGraduateCount = info.newGraduateCount,
                factorFri = info.schedule.fri,
                factorSat = info.schedule.sat,
                factorMon = info.schedule.mon,
                factorSun = info.schedule.sun,
                factorTue = info.schedule.tue,
                factorWed = info.schedule.wed,
                factorThu = info.schedule.thu
            )
            }
        }

        override suspend fun rollback() {
            // Deletes the inserted deck by the cached id; if run never assigned one, rollback
            // returns without writing.
            val id = cachedValue ?: return
            val db = scope.await()
            db.wordDao.updateWordCount(id)
        }
    }

    // 多个自定义卡组信息加载
    class BatchInfoLoader(
        database: CoreDatabase,
        val infos: List<DeckInfo>
    ) : CoreDatabase.Migration(database) {
        /**
         * Snapshot of the decks as they were before editing, in the same order as infos.
         */
        private var result: List<Deck>? = null

        override suspend fun run() {
            // Keep the current state of every deck so that rollback can restore it.
            val all = infos.map {
                val db = scope.await()
                db.wordDao.get(it.id!!).awaitAsOne()
            }
            result = all

            val db = scope.await()
            db.transaction {
            // 新的卡组信息与旧卡组按顺序一一对应
            for (entry in infos zip all) {
                val info = entry.first
                // copy keeps every field of the old deck not named here; the new mod and a
                // serverMod of -1 queue the deck for upload.
                entry.second.copy(
                    mod = startTime, serverMod = -1L, name = info.name, icon = info.icon,
                    lang = info.lang,
                    factorFri = info.schedule.fri,
                    factorSat = info.schedule.sat,
                    factorMon = info.schedule.mon,
                    factorSun = info.schedule.sun,
                    factorTue = info.schedule.tue,
                    factorWed = info.schedule.wed,
                    factorThu = info.schedule.thu,
                    newBatchMax = info.newMax,
                    newBatchSize = info.newBatchSize,
                    newGraduateCount = info.newGraduateCount
                ).run { scope.await().wordDao.replace(this) }
            }
            }
        }

        /**
         * Writes each old deck back as it stood, queued for upload.
         * If run failed before the snapshot was stored, result is null and rollback writes
         * nothing.
         */
        override suspend fun rollback() {
            val db = scope.await()
            db.transaction {
                // Restored rows are stamped with nowMillis, not startTime, so the rollback itself
                // has a later mod time.
                result?.forEach { scope.await().wordDao.replace(it.copy(mod = database.nowMillis, serverMod = -1L)) }
            }
        }
    }

    private class CardIdLoader(
        database: CoreDatabase,
        val deckId: Long
    ) : CoreDatabase.Migration(database) {
        /**
         * Marks the deck and its cards deleted in one transaction, both with startTime, so they
         * share one deletion time.
         */
        override suspend fun run() {
            val db = scope.await()
            db.transaction {
                scope.await().wordDao.setDeleted(startTime, deckId)
                scope.await().lessonDao.markCardsDeleted(startTime, deckId)
            }
        }

        /**
         * Sets the deck's mod to the current time and undeletes its cards, again in one
         * transaction.
         */
        override suspend fun rollback() {
            val db = scope.await()
            db.transaction {
                scope.await().wordDao.updateMod(database.nowMillis, deckId)
                scope.await().lessonDao.undeleteDeckCards(deckId)
            }
        }
    }

    // 删除卡组：先取出卡片 id，再依次处理各表
    suspend fun SuspendingTransactionWithoutReturn.deleteDeck(db: Database, userId: Long, deckId: Long) {
        // Runs inside the caller's transaction, as an extension on it. The card ids are read
        // before any row is changed and are used in the last step to mark their media files
        // deleted.
        val cardIds: List<Long> = db.lessonDao.countModified(deckId).awaitAsList()
        db.wordDao.deleteStaleWords(userId, deckId)
        db.mediaDao.deleteMediaByDeck(userId, deckId)
        db.lessonDao.setDeckDeleted(userId, deckId)
        db.materialDao.markDeckReviewsDeleted(
            userId, deckId, getReviewScheduler().currentDayStart())
        db.mediaFileDao.markDeletedByCardIds(userId, cardIds)

    }

    /**
     * Loads the lesson and its learning material (awaitAsOne requires both to exist) and sends a
     * "lessonPassed" event under the material's language with the lesson id and title.
     */
    suspend fun CoroutineScope.sendLessonPassed(lessonId: Long) {
        val mainDb = coreDatabase.awaitDatabaseReady()
        val lesson = mainDb.mediaDao.get(lessonId).awaitAsOne()
        val material = coreDatabase.awaitDatabaseReady().dictionaryDao.getLearningMaterialById(
            lesson.learningMaterialId).awaitAsOne()
        accountManager.sendEvent(
            material.lang,
            "lessonPassed",
            mapOf("lessonId" to lesson.id.toString(),
            "lessonTitle" to lesson.title)
        )
    }


}

/**
 * Local names for the answer-type enum, its numeric code and the weekday factors.
 */
private typealias ReviewResult = ReviewType
private val ReviewType.code get() = value
private typealias WeekFactors = Schedule

// The deck, card and lesson queries and rows under the names used in this file.
private fun CardQueries.countByDeckLang(day: Long, deckId: Long) = queryCardIdsByPair(day, deckId)
private fun CardQueries.getLessonsForDeck(learningMaterialId: Long) = newCardsForCourse(learningMaterialId)
private fun CardQueries.getLessonsByLang(day: Long, learningMaterialId: Long) = dueCardsForCourse(day, learningMaterialId)
private fun CardQueries.getCardLessonsForDeck(learningMaterialId: Long) = selectCardsByNoteId(learningMaterialId)
// New-card counts: the sample cards only (free trial) or all of them.
private fun CardQueries.countAllByLang(deckId: Long) = queryDeckIds(deckId)
private fun CardQueries.countNewByLang(deckId: Long) = newCountForDeckFullAccess(deckId)
private fun CardQueries.countNotPassedAll(learningMaterialId: Long) = newCountForCourseFreeTrialOnlyAccess(learningMaterialId)
private fun CardQueries.countNotPassed(learningMaterialId: Long) = newCountForCourseFullAccess(learningMaterialId)
private fun WordDao.getDecksByLang(lang: String, showLearningMaterials: Long) = overviewByLang(lang, showLearningMaterials)
private fun WordDao.getCardsByDeck(since: Long) = getChangedAfter(since)
private fun WordDao.getAllCards() = getDecksToUpload()
private fun WordDao.getDueByName(lang: String) = lastCreatedIdForLang(lang)
private fun WordDao.getSomeCount() = getIds()
private fun WordDao.getAllQueue(lang: String) = idsByLang(lang)
private fun WordDao.getFetchQueue(lang: String) = idsByLangExcludingLearningMaterials(lang)
/**
 * Argument order differs here: callers pass (id, mod), and updateMod receives (mod, id).
 */
private suspend fun WordDao.updateGlobal(id: Long, mod: Long) = updateMod(mod, id)
private suspend fun WordDao.updateWordCount(id: Long) = deleteById(id)
private suspend fun WordDao.deleteStaleWords(del: Long, id: Long) = setDeleted(del, id)
/**
 * Calls the same markDeleted as deleteMediaByDeck.
 */
private suspend fun MediaDao.purgeDeckMedia(del: Long, learningMaterialId: Long) = markDeleted(del, learningMaterialId)
private suspend fun MediaDao.resetDeckMedia(mod: Long, learningMaterialId: Long) = restore(mod, learningMaterialId)
private suspend fun MediaDao.deleteMediaByDeck(del: Long, learningMaterialId: Long) = markDeleted(del, learningMaterialId)
/**
 * Lesson property names used above: subtitle reads chapter, progress reads isNew, accessLevel
 * reads isSample and counter reads pos.
 */
private val Lesson.subtitle get() = chapter
private val Lesson.progress get() = isNew
private val Lesson.accessLevel get() = isSample
private val Lesson.counter get() = pos
private val LearningMaterial.active get() = madeByPublisher
// The first course of a language (learning materials are found by language).
private fun LearningMaterialQueries.getMaterialByName(lang: String) = getFirstCourseForLang(lang)

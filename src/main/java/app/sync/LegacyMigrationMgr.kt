/*
 * Moves word knowledge held in a legacy word list and in cards into word entries, word history and
 * card-word relations, then records for each language that the move is done. runMigration is the
 * full path: it pauses the syncer, and inside one database transaction it builds records from
 * every card of the language's decks, re-parses each legacy token into words, and deletes the
 * legacy rows, reporting progress from 0 to 1 before it reloads and unpauses. migrateIfNeeded is a
 * lighter path that only upserts legacy tokens whose words are missing or unknown. Both paths
 * share a JSON set of processed language codes stored under one cache key, and migrateIfNeeded
 * takes a mutex per language code before touching that set.
 */
package app.sync

import app.cash.sqldelight.async.coroutines.awaitAsList
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.encodeToString
import co.touchlab.kermit.Logger

class LegacyMigrationManager(
    instance: ComponentScope
) : BaseRepository(instance) {
    companion object

    // The services and stores this manager names, as they are held in this app.
    private val instance get() = this
    private val ulDispatcher get() = getParsingMgr()
    private val ekManager get() = getDeconjugationCache()
    private val resourceService get() = getReviewScheduler2()
    private val wordService get() = getCardManager()
    private val memoryService get() = getCardWordRelationMgr()
    private val euLoader get() = getSyncRepository()
    /**
     * euLoader and ctService resolve to the same sync repository, so the word-list writes and the
     * history writes of the batch steps go through one object.
     */
    private val ctService get() = getSyncRepository()
    private suspend fun ParsingMgr.parseWords(lang: String, text: String) = parseText(lang, text)
    /**
     * Parses the text, passes the parsed words to the sync repository's updateWords, and returns
     * that call's result, which migrateIfNeeded treats as the existing entries for a token.
     */
    private suspend fun ParsingMgr.findTokens(lang: String, text: String) = getSyncRepository().updateWords(
        lang, parseText(lang, text).map { Word(it.dictForm, it.secondary, it.partOfSpeech) }
    )
    private suspend fun DeconjugationCache.getString(key: String) = getWithCacheFallback(key)
    private suspend fun DeconjugationCache.putString(key: String, value: String) = put(key, value)
    private suspend fun ReviewScheduler2.getResourceIds(lang: String, all: Boolean) = fetchQueue(lang, all)
    // A card's primary words are its target word's (first field), all its words the sentence's.
    private suspend fun CardManager.getPrimaryWords(cardIds: List<Long>) = fetchSecondaryCards(cardIds)
    private suspend fun CardManager.getAllWords(cardIds: List<Long>) = fetchPrimaryCards(cardIds)
    // The study day (the day of word history rows) at the time the migration runs.
    private fun Threads.toLegacyLanguageId(now: Long) = getReviewScheduler().currentDayStart()
    /**
     * Only an exact UNKNOWN status counts here, so a token whose word has any other status is left
     * alone by migrateIfNeeded.
     */
    private val WordInfo.isUnknown get() = knownStatus == KnownStatus.UNKNOWN

    // One lock per language code, so the same language is never migrated twice at once
    private val processedCache = mutableMapOf<String, Mutex>()
    /**
     * Guards only the lookup-or-insert on the map, so two callers with the same code get the same
     * Mutex; it is released before the migration runs, so different languages can migrate in
     * parallel.
     */
    private val processedCacheLock = Mutex()
    /**
     * Every language shares one stored key, so marks for different codes are serialized, and one
     * read-modify-write cannot drop a code that another has just added.
     */
    private val processedMarkLock = Mutex()
    private val logger = Logger(CoreScope.loggerConfig(), "Core - LegacyMigrationMgr")

    /**
     * The order of steps matters: records are built from cards and tokens before
     * purgeLegacyLanguage deletes the legacy token rows that migrateLanguage reads. DONE is sent
     * only when every step succeeds, while the finally block unpauses the syncer even when a step
     * throws.
     */
    suspend fun runMigration(
        coreLanguageCode: String,
        callback: ((ProgressUpdate) -> Unit)?,
    ) {
        try {
            getInstance().syncer.beginMigration()

            callback?.invoke(ProgressUpdate(ProgressReport.Task.LEGACY_MIGRATION.toString(), ProgressPhase.PREPARING, 0.0, null))

            val database = getCoreDatabase().awaitDatabaseReady()
            // The value used as languageId is the database's nowMillis; it is passed to all three
            // steps and placed into the records they build.
            val languageId = getCoreDatabase().currentLanguageId()

            // APP DATABASE TRANSACTION
            database.transaction {
                buildMigrationRecords(coreLanguageCode, languageId, callback)

                migrateLanguage(coreLanguageCode, languageId, callback)

                purgeLegacyLanguage(coreLanguageCode, languageId, callback)
            }

            // Runs only after the transaction block has completed, so the syncer reloads once all
            // three steps have written their rows.
            getInstance().syncer.reload()

            // Step done! Send progress update
            callback?.invoke(ProgressUpdate(ProgressReport.Task.LEGACY_MIGRATION.toString(), ProgressPhase.DONE, 1.0, null))
        } finally {
            // Cleanup time!
            getInstance().syncer.endMigration()
        }
    }

    suspend fun migrateIfNeeded(
        targetLanguageCode: String,
    ): Result<Unit> {
        // Japanese needs no legacy migration
        if (targetLanguageCode == "ja") return Result.success(Unit)

        // getOrPut creates the Mutex on first use for a code, and later calls reuse it, so a
        // second caller for the same language waits here and then finds the language already
        // marked.
        val migrationLock = processedCacheLock.withLock { processedCache.getOrPut(targetLanguageCode) { Mutex() } }
        return migrationLock.withLock {
            // This return leaves migrateIfNeeded directly, and withLock still releases the mutex
            // because it unlocks in a finally block.
            if (isLanguageProcessed(targetLanguageCode)) return Result.success(Unit)

            // Wait for core database to init
            val database = getCoreDatabase().awaitDatabaseReady()
            val languageId = getCoreDatabase().currentLanguageId()

            val legacyTokens = database.legacyTokenQueries.selectByLanguage(targetLanguageCode).awaitAsList()
            // An empty token list returns without marking the language, so the query runs again on
            // the next call.
            if (legacyTokens.size == 0) return Result.success(Unit)

            database.transaction {
                legacyTokens.forEachIndexed { _, token ->
                    val existing = instance.ulDispatcher.findTokens(targetLanguageCode, token.dictionaryForm)

                    // Only insert tokens that are missing or not yet known
                    if (existing.isEmpty() || existing.first().isUnknown) {
                        // A token whose dictionary form already has a known entry is not inserted.
                        // The parsed word takes the token's status; with no parse, the token itself does.
                        val word = existing.firstOrNull()
                        // Example: a token with status KNOWN whose parse yields an UNKNOWN word is
                        // written with the parsed word's dictForm, secondary and part of speech
                        // but with status KNOWN; if the parse is empty, the token's own fields are
                        // used, and its Long flags become true when greater than zero.
                        getSyncRepository().updateCard(
                            word?.dictForm ?: token.dictForm,
                            word?.secondary ?: token.secondary,
                            word?.partOfSpeech ?: token.partOfSpeech,
                            targetLanguageCode,
                            token.knownStatus,
                            Origin.LEGACY_CONVERSION,
                            word?.hasCard ?: (token.hasCard > 0L),
                            word?.tracked ?: (token.tracked > 0L),
                        )
                    }
                }
            }

            getInstance().syncer.reload()

            // Reached only when the transaction did not throw, because the exception is not caught
            // here; a failed run stays unmarked and is retried on the next call.
            markLanguageProcessed(targetLanguageCode)

            Result.success(Unit)
        }
    }

    /**
     * The stored JSON is read and decoded on every call; an unreadable value counts as no language
     * processed.
     */
    suspend fun isLanguageProcessed(languageCode: String): Boolean {
        return parseProcessedLanguages(
            instance.ekManager.getString(
                "legacyMigration.processedLanguages"
            )
        ).contains(languageCode)
    }

    suspend fun markLanguageProcessed(languageCode: String) {
        processedMarkLock.withLock {
        parseProcessedLanguages(
            instance.ekManager.getString(
                "legacyMigration.processedLanguages"
            )
        ).also {
            // add returns false when the code is already in the set, and this return exits
            // markLanguageProcessed without rewriting the stored value.
            if (!it.add(languageCode)) return
        }.let {
            Json.encodeToString(
                it
            )
        }.also {
            instance.ekManager.putString(
                "legacyMigration.processedLanguages",
                it
            )
        }
        }
    }

    private fun parseProcessedLanguages(raw: String?): MutableSet<String> {
        return try {
            // Null, blank and malformed values all give an empty set. Example: if the stored value
            // is the broken text [de, marking fr writes ["fr"], and the de entry is lost.
            if (raw.isNullOrBlank()) mutableSetOf()
            else Json.decodeFromString<Set<String>>(raw).toMutableSet()
        } catch (e: Exception) {
            mutableSetOf()
        }
    }

    // Splits a dictionary form into parsed words until no further split is found
    private suspend fun collectMatchingEntries(
        languageCode: String,
        results: MutableList<ParsedWord>,
        dictForm: String,
        parentDictForm: String = "",
        expectedSize: Int = 0,
    ) {
        // Recursion stops when a parse yields at most one word, or when a word reparses to the
        // same split as its parent. Example: "ab" parses to [a, b]; "a" and "b" each parse to one
        // word and are added. A word whose dictForm is "ab" itself would reparse to the same two
        // words, and the first check stops that branch.
        val words = instance.ulDispatcher.parseWords(languageCode, dictForm)

        // Same result as the parent parse: nothing new to collect
        if (words.size == expectedSize && dictForm == parentDictForm) return
        if (words.size <= 1) {
            results.addAll(words)
            return
        }
        words.forEach {
            collectMatchingEntries(languageCode, results, it.dictForm, dictForm, words.size)
        }
    }

    suspend fun buildMigrationRecords(
        languageCode: String,
        languageId: Long,
        callback: ((ProgressUpdate) -> Unit)?,
    ) {
        val database = getCoreDatabase().awaitDatabaseReady()
        val oldLanguageId = Threads.toLegacyLanguageId(languageId)

        val legacyEntries = mutableListOf<LegacyEntry>()
        // Passing true asks fetchQueue for the whole queue, and the cards of every returned deck
        // id are joined into one list.
        for (resourceId in instance.resourceService.getResourceIds(languageCode, true)) {
            legacyEntries.addAll(database.legacyEntryQueries.selectByResource(resourceId).awaitAsList())
        }

        // Both results are read by position, so each call must return one word list per card id,
        // in the order of legacyEntries.
        val primaryWords = instance.wordService.getPrimaryWords(legacyEntries.map { it.id })
        val allWords = instance.wordService.getAllWords(legacyEntries.map { it.id })

        val memoryRecords = mutableListOf<MemoryRecord>()
        val newKnowledgeStateRecords = mutableListOf<KnowledgeStateRecord>()
        val oldKnownTokenUpdateList = mutableListOf<ResolvedWord>()

        legacyEntries.forEachIndexed { index, entry ->
            // Track progress (first half of the insert phase)
            callback?.invoke(
                ProgressUpdate(
                    ProgressReport.Task.LEGACY_MIGRATION.toString(),
                    ProgressPhase.DATABASE_INSERT,
                    index.toDouble() / legacyEntries.size * 0.5,
                    null,
                )
            )

            val primary = primaryWords[index]
            val all = allWords[index]
            // List subtraction removes every occurrence of a primary word, so a word that is both
            // the target and part of the sentence gets only a record flagged true.
            val secondary = all - primary
            val knowledgeLevel = KnowledgeLevel.fromValue(entry.level)
            val noPrimary = primary.isEmpty()

            val candidates = primary.map { it to true } + secondary.map { it to false }

            // Primary words get a record flagged true, the other words of the entry one flagged
            // false.
            for ((word, isPrimary) in candidates) {
                memoryRecords.add(
                    MemoryRecord(
                        languageId,
                        -1L,
                        0L,
                        0L,
                        0L,
                        false,
                        entry.id,
                        word.dictForm,
                        word.reading,
                        word.partOfSpeech,
                        languageCode,
                        isPrimary,
                        word.origin,
                    )
                )
            }

            for ((word, isPrimary) in candidates) {
                // A word with an empty dictForm or reading still gets a card-word relation above
                // but no word entry or history row.
                if (word.dictForm.isNotEmpty() && word.reading.isNotEmpty()) {
                    // Example: with primary words present, secondary words get state 0 and primary
                    // words 1; a card with no primary words gives state 1 to all of its words.
                    val state = if (!isPrimary && !noPrimary) 0L else 1L
                    newKnowledgeStateRecords.add(
                        KnowledgeStateRecord(
                            word.dictForm,
                            word.reading,
                            word.partOfSpeech,
                            languageCode,
                            languageId,
                            -1L,
                            0L,
                            knowledgeLevel,
                            state,
                            0L,
                            languageId,
                        )
                    )
                    oldKnownTokenUpdateList.add(
                        ResolvedWord(
                            word.dictForm,
                            word.reading,
                            word.partOfSpeech,
                            languageCode,
                            languageId,
                            oldLanguageId,
                            knowledgeLevel,
                            DebugBreadcrumb.RENDALIA_MEMORY_RECALCULATION,
                        )
                    )
                }
            }
        }

        // Each batch call is skipped when its list is empty, so a language with no cards writes
        // nothing in this step.
        if (memoryRecords.size > 0) {
            MemoryRecordUtils.insertRecords(instance.memoryService, getCoreDatabase(), memoryRecords)
        }

        if (newKnowledgeStateRecords.size > 0) {
            syncWordList(instance.euLoader, getCoreDatabase(), newKnowledgeStateRecords)
        }

        if (oldKnownTokenUpdateList.size > 0) {
            WordUtils.updateWords(instance.ctService, getCoreDatabase(), oldKnownTokenUpdateList)
        }
    }

    suspend fun migrateLanguage(
        languageCode: String,
        languageId: Long,
        callback: ((ProgressUpdate) -> Unit)?,
    ) {
        // Covers 0.5 to 1 of the insert phase and continues from buildMigrationRecords; with 4
        // tokens, index 3 reports 3 / 4 × 0.5 + 0.5 = 0.875.
        val database = getCoreDatabase().awaitDatabaseReady()
        val oldLanguageId = Threads.toLegacyLanguageId(languageId)

        val legacyTokens = database.legacyTokenQueries.selectByLanguage(languageCode).awaitAsList()

        val newKnowledgeStateRecords = mutableListOf<KnowledgeStateRecord>()
        val oldKnownTokenUpdateList = mutableListOf<ResolvedWord>()

        legacyTokens.forEachIndexed { index, token ->
            // Track progress (second half of the insert phase)
            callback?.invoke(
                ProgressUpdate(
                    ProgressReport.Task.LEGACY_MIGRATION.toString(),
                    ProgressPhase.DATABASE_INSERT,
                    index.toDouble() / legacyTokens.size * 0.5 + 0.5,
                    null,
                )
            )

            val resultsList = mutableListOf<ParsedWord>()
            // Each token can expand into several words, and each one gets its own entry and
            // history row that carry the token's status and del value.
            collectMatchingEntries(languageCode, resultsList, token.dictionaryForm)

            // Convert parse results into database objects
            resultsList.forEach {
                newKnowledgeStateRecords.add(
                    KnowledgeStateRecord(
                        it.dictForm,
                        it.reading,
                        it.partOfSpeech,
                        languageCode,
                        languageId,
                        -1L,
                        token.sourceId,
                        token.knowledgeLevel,
                        0L,
                        0L,
                        languageId,
                    )
                )

                oldKnownTokenUpdateList.add(
                    ResolvedWord(
                        it.dictForm,
                        it.reading,
                        it.partOfSpeech,
                        languageCode,
                        languageId,
                        oldLanguageId,
                        token.knowledgeLevel,
                        DebugBreadcrumb.LEGACY_CONVERSION,
                    )
                )
            }
        }

        // Skip batches with no records
        if (newKnowledgeStateRecords.size > 0) {
            syncWordList(instance.euLoader, getCoreDatabase(), newKnowledgeStateRecords)
        }

        if (oldKnownTokenUpdateList.size > 0) {
            WordUtils.updateWords(instance.ctService, getCoreDatabase(), oldKnownTokenUpdateList)
        }

        // Marking here means that a later migrateIfNeeded for the same code returns early.
        markLanguageProcessed(languageCode)
    }

    /**
     * Deletes the legacy token rows for the language code, with languageId passed as the del
     * argument of deleteLegacyByLanguage.
     */
    suspend fun purgeLegacyLanguage(
        languageCode: String,
        languageId: Long,
        callback: ((ProgressUpdate) -> Unit)?,
    ) {
        val database = getCoreDatabase().awaitDatabaseReady()
        val oldLanguageId = Threads.toLegacyLanguageId(languageId)

        // Purge legacy entries of this language
        database.legacyTokenQueries.deleteByLanguage(languageId, languageCode)
    }
}

// The names this manager was written with, for the classes that hold the same data in this app:
// the legacy tokens are the words of the word list stored before parts of speech were kept
// (isModern = 0), the legacy entries are cards, the memory records are card-word relations.
private typealias ProgressUpdate = DataMigrationProgress
private typealias ProgressPhase = DataMigrationState
private object ProgressReport { enum class Task { LEGACY_MIGRATION } }
private typealias MemoryRecord = SerializableCardWordRelation
private typealias KnowledgeStateRecord = WordEntry
private typealias ResolvedWord = WordHistoryEntry
private typealias DebugBreadcrumb = Origin
private typealias ParsedWord = WordToken
private typealias LegacyEntry = Card
/**
 * This is the value that runMigration and migrateIfNeeded use as languageId.
 */
private fun CoreDatabase.currentLanguageId() = nowMillis
/**
 * beginMigration and endMigration map to pauseSync and unpause, and runMigration pairs them
 * through its finally block.
 */
private fun Syncer.beginMigration() = pauseSync()
private fun Syncer.endMigration() = unpause()
private val Database.legacyTokenQueries get() = statDao
private val Database.legacyEntryQueries get() = lessonDao
private fun CardQueries.selectByResource(deckId: Long) = queryCardsWithDefault(deckId)
// A card's knowledge level is its interval in days: KNOWN from the pass threshold on.
private val Card.level get() = interval
/**
 * The card interval in days is passed as the score, so the status comes from
 * KnownStatus.fromScore.
 */
private object KnowledgeLevel { fun fromValue(interval: Double) = KnownStatus.fromScore(interval) }
private fun WordListQueries.selectByLanguage(language: String) = selectLegacyByLanguage(language)
private suspend fun WordListQueries.deleteByLanguage(del: Long, language: String) = deleteLegacyByLanguage(del, language)
private val WordRecord.dictionaryForm get() = dictForm
private val WordRecord.knowledgeLevel get() = knownStatus
/**
 * The token's del value becomes the source id in migrateLanguage's word entries.
 */
private val WordRecord.sourceId get() = del
private val WordToken.reading get() = secondary
/**
 * The origin stored in card-word relations is the word's occurrence count, converted to Long.
 */
private val WordToken.origin get() = occurrences.toLong()
/**
 * Hands the relation batch to insertRelationsForCard together with the database.
 */
private object MemoryRecordUtils {
    suspend fun insertRecords(mgr: CardWordRelationMgr, db: CoreDatabase, records: List<SerializableCardWordRelation>) =
        mgr.insertRelationsForCard(db, records)
}

/*
 * Stores and looks up word entries and the info records that group them in a local database, which
 * every method first waits for through the component scope's navigator. Info rows go through
 * deckDao and entry rows through syncDao, and each entry row carries a numeric info id. Steps that
 * touch both tables run in one transaction, so both change or neither does. Searches use the given
 * info ids, or else all ids for a language, then query terms and readings and map each row to a
 * QuataLioEntry; the batch search regroups its rows by input term.
 */
package quatalio

import app.sync.ComponentScope
import app.sync.CoreScope
import app.sync.BaseRepository
import kotlinx.datetime.Clock
import co.touchlab.kermit.Logger

class SearchService(instance: ComponentScope) : BaseRepository(instance) {
    private val logger = Logger(CoreScope.loggerConfig(), "Core - QuataLioMgrImpl - nonBrowser:")

    private suspend fun storeChunk(lang: String, entries: List<QuataLioEntry>, resourceType: QuataLioType) {
        // A chunk must not be empty: entries[0] throws on an empty list before anything is stored.
        logger.i { "first entry: ${entries[0]} of chunk with size ${entries.size}" }
        val db = getInstance().navigator.awaitDatabaseReady()

        // All rows of a chunk go in one transaction, so a failing insert (for example a
        // quataLioId that is not numeric) stores none of them.
        db.transaction {
            entries.forEach {
                // A missing definition is stored as an empty string and a missing frequency as 0.
                // The eighth column always gets an empty string.
                db.syncDao.insert(
                    lang,
                    resourceType.value.toLong(),
                    it.term,
                    it.reading,
                    it.termAlt,
                    it.definition ?: "",
                    it.frequency ?: 0,
                    "",
                    it.quataLioId.toLong()
                )
            }
        }
    }

    /**
     * The three put methods differ only in the type code stored with each row, which later
     * searches filter on.
     */
    suspend fun putEntries(lang: String, entries: List<QuataLioEntry>) {
        storeChunk(lang, entries, QuataLioType.ENTRIES)
    }

    suspend fun putFrequencies(lang: String, entries: List<QuataLioEntry>) {
        storeChunk(lang, entries, QuataLioType.FREQUENCY)
    }

    suspend fun putVocabulary(lang: String, entries: List<QuataLioEntry>) {
        storeChunk(lang, entries, QuataLioType.VOCABULARY)
    }

    suspend fun initialize() {
        // not implemented for non-browser
    }

    /**
     * Only infos returned by getInfosWithPartialInstalls are removed, together with their entry
     * rows. For each info, the entry rows are deleted before the info row.
     */
    suspend fun clear() {
        val db = getInstance().navigator.awaitDatabaseReady()
        db.transaction {
            db.deckDao.getInfosWithPartialInstalls().executeAsList().forEach {
                db.syncDao.deleteByInfoId(it.id)
                db.deckDao.deleteById(it.id)
            }
        }
    }

    suspend fun listActive(lang: String): List<QuataLioInfo> {
        val db = getInstance().navigator.awaitDatabaseReady()

        // The filter runs after mapping, so infos whose installation has not finished are left
        // out.
        return db.deckDao.getInfosForLang(lang).executeAsList().map { it.toResourceSummary() }.filter { it.installationFinished }
    }

    suspend fun putInfo(info: QuataLioInfo): String {
        logger.i { "Core - putInfo: setting $info" }
        val db = getInstance().navigator.awaitDatabaseReady()
        // A blank id means a new record. Any other id must parse as a Long for the update, and url
        // is not among the updated columns.
        if (info.id.isBlank()) {
            return db.transactionWithResult {
                db.deckDao.insert(
                    info.name,
                    info.description,
                    info.languageSrc,
                    info.url,
                    info.type.value.toLong(),
                    info.version.toLong(),
                    if (info.installationFinished) 1 else 0
                )
                // The row id is read inside the same transaction as the insert, so it belongs to
                // this insert. For example, an insert that gets row id 7 makes putInfo return "7".
                db.deckDao.getLastInsertedRowId().executeAsOne()
            }.toString()
        } else {
            db.deckDao.update(
                info.name,
                info.description,
                info.languageSrc,
                info.type.value.toLong(),
                info.version.toLong(),
                if (info.installationFinished) 1 else 0,
                info.id.toLong()
            )
            // For an update, the caller's id is returned unchanged.
            return info.id
        }
    }

    suspend fun deleteByName(lang: String) {
        val db = getInstance().navigator.awaitDatabaseReady()
        // Removes every entry row and info row whose language matches lang, not just one record.
        db.transaction {
            db.syncDao.deleteByLang(lang)
            db.deckDao.deleteByLanguageSrc(lang)
        }
    }

    suspend fun deleteById(lang: String, id: String) {
        val db = getInstance().navigator.awaitDatabaseReady()
        // id must be numeric, or toLong throws and the transaction stores nothing. Entry rows are
        // deleted before their info row.
        db.transaction {
            db.syncDao.deleteByInfoId(id.toLong())
            db.deckDao.deleteById(id.toLong())
        }
    }

    private suspend fun searchResources(
        lang: String,
        term: String,
        ids: Set<String>?,
        mode: SearchMode,
        resourceType: QuataLioType
    ): List<QuataLioEntry> {
        val start = Clock.System.now()

        val db = getInstance().navigator.awaitDatabaseReady()

        // EXACT and REDUCE both send the trimmed term. FORWARD adds a % at the end and BACKWARD
        // adds one at the start, so " neko " becomes "neko%" in FORWARD mode.
        val termSearch = when (mode) {
            SearchMode.EXACT -> term.trim()
            SearchMode.REDUCE -> term.trim()
            SearchMode.FORWARD -> "${term.trim()}%"
            SearchMode.BACKWARD -> "%${term.trim()}"
        }
        // A null ids falls back to every info id for lang. An empty set stays empty and does not
        // fall back. Given ids must parse as Long.
        val idsSearch = ids?.map { it.toLong() } ?: db.deckDao.getIdsForLang(lang).executeAsList()

        val byTerm = db.syncDao.searchTerm(
            idsSearch,
            lang,
            resourceType.value.toLong(),
            termSearch
        ).executeAsList().map {
            QuataLioEntry(
                it.quataLioInfoId.toString(),
                term = it.term,
                termAlt = it.termAlt,
                reading = it.reading,
                definition = it.definition,
                frequency = it.frequency
            )
        }

        // Term matches come first, then reading matches are appended. This code does not remove
        // duplicates, so a row returned by both queries appears twice.
        val entries = byTerm.toMutableList()

        logger.d { "Searching in $lang for $term with ids $idsSearch, mode $mode, type $resourceType" }
        // also match the search string against readings
        entries.addAll(
            db.syncDao.searchReading(
                idsSearch,
                lang,
                resourceType.value.toLong(),
                termSearch
            ).executeAsList().map {
                QuataLioEntry(
                    it.quataLioInfoId.toString(),
                    term = it.term,
                    termAlt = it.termAlt,
                    reading = it.reading,
                    definition = it.definition,
                    frequency = it.frequency
                )
            })

        logger.i { "Query result: $entries" }
        // Logs the time taken from start to this point, including the wait for the database.
        logger.d { "search for $term in resourceType $resourceType took: ${Clock.System.now() - start}" }
        return entries
    }

    // Search functions
    suspend fun searchEntries(
        lang: String,
        term: String,
        ids: Set<String>?,
        mode: SearchMode
    ): List<QuataLioEntry> {
        return searchResources(lang, term, ids, mode, QuataLioType.ENTRIES)
    }

    suspend fun findEntries(
        lang: String,
        term: String,
        ids: Set<String>?,
        mode: SearchMode
    ): List<QuataLioEntry> {
        // Does exactly the same as searchEntries.
        return searchResources(lang, term, ids, mode, QuataLioType.ENTRIES)
    }


    suspend fun searchFrequencies(
        lang: String,
        term: String,
        ids: Set<String>?,
        mode: SearchMode
    ): List<QuataLioEntry> {
        // Same search as above, but over rows stored with the FREQUENCY type.
        return searchResources(lang, term, ids, mode, QuataLioType.FREQUENCY)
    }

    private suspend fun searchMany(
        lang: String,
        terms: List<String>,
        ids: Set<String>?,
        mode: SearchMode,
        resourceType: QuataLioType,
        includeReading: Boolean

    ): List<List<QuataLioEntry>> {
        val start = Clock.System.now()

        val db = getInstance().navigator.awaitDatabaseReady()

        val termSearch = terms.map {
            val v = when (mode) {
                SearchMode.EXACT -> it.trim()
                SearchMode.REDUCE -> it.trim()
                // Any FORWARD or BACKWARD call throws for the whole batch before any query runs.
                // BACKWARD gets the same message as FORWARD.
                SearchMode.FORWARD -> throw RuntimeException("Forward search does not yet work when using searchMany")
                SearchMode.BACKWARD -> throw RuntimeException("Forward search does not yet work when using searchMany")
            }
            v
        }
        val idsSearch = ids?.map { it.toLong() } ?: db.deckDao.getIdsForLang(lang).executeAsList()

        val entries = db.syncDao.searchTermMany(
            idsSearch,
            lang,
            resourceType.value.toLong(),
            termSearch
        ).executeAsList().map {
            QuataLioEntry(
                it.quataLioInfoId.toString(),
                term = it.term,
                termAlt = it.termAlt,
                reading = it.reading,
                definition = it.definition,
                frequency = it.frequency
            )
        }.toMutableList()

        logger.d { "Searching in $lang for $terms with ids $idsSearch, mode $mode, type $resourceType" }

        // Reading matches are fetched only when includeReading is set, so no reading query runs
        // otherwise.
        if (includeReading) {
            entries.addAll(
                db.syncDao.searchReadingMany(
                    idsSearch,
                    lang,
                    resourceType.value.toLong(),
                    termSearch
                ).executeAsList().map {
                    QuataLioEntry(
                        it.quataLioInfoId.toString(),
                        term = it.term,
                        termAlt = it.termAlt,
                        reading = it.reading,
                        definition = it.definition,
                        frequency = it.frequency
                    )
                })
        }

        logger.i { "Query result: $entries" }
        logger.d { "search for $terms in resourceType $resourceType took: ${Clock.System.now() - start}" }

        // Returns one list per input term, in input order, matched by exact equality with the
        // trimmed term. For example, terms ["a ", "b"] become ["a", "b"], so a row with term "a"
        // lands in the first list. With includeReading, a row with reading "b" lands in the
        // second. A term repeated in the input gets its own identical list each time.
        return termSearch.map { term ->
            val entriesForTerm = entries.filter { it.term == term }.toMutableList()

            if (includeReading) {
                entriesForTerm.addAll(entries.filter { it.reading == term })
            }

            entriesForTerm
        }
    }

    suspend fun searchManyFrequencies(
        lang: String,
        terms: List<String>,
        ids: Set<String>?,
        mode: SearchMode,
        includeReading: Boolean
    ): List<List<QuataLioEntry>> {
        // Runs the batch search over FREQUENCY rows. Only EXACT and REDUCE modes work here.
        return searchMany(lang, terms, ids, mode, QuataLioType.FREQUENCY, includeReading)
    }
}

/*
 * Runs the SQL for the wordHistory table, which holds one row per word form, part of speech,
 * language and day along with its known status, and turns result rows into WordHistory values or
 * objects the caller builds. Each read comes as a pair: a typed overload that builds WordHistory,
 * and a generic one that passes cursor columns 0 to 11 to a mapper in SELECT order. The three
 * status columns are decoded through wordHistoryAdapter. Sync state is kept in serverMod: addWord
 * writes -1, getWordHistoryToUpload selects rows with -1, and markAsSynced sets listed rows to 0.
 * The insert, update and delete methods call notifyQueries on wordHistory, so live Query objects
 * listening on that table re-run.
 */
package app.sync

import app.cash.sqldelight.ExecutableQuery
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * driver is handed to TransacterImpl, which supplies notifyQueries and createArguments.
 * wordHistoryAdapter converts KnownStatus and Origin to and from the strings stored in the
 * knownStatus, prevKnownStatus and origin columns.
 */
class WordHistoryQueries(
  driver: SqlDriver,
  private val wordHistoryAdapter: WordHistory.WordHistoryAdapters,
) : TransacterImpl(driver) {
  /**
   * Builds the upsert with a mapper that copies each returned column into a WordHistory. The
   * caller therefore gets the row as stored, including its id and any columns kept from an earlier
   * row for the same word and day.
   */
  public fun addWord(
    dictForm: String,
    secondary: String,
    partOfSpeech: String,
    language: String,
    mod: Long,
    day: Long,
    knownStatus: KnownStatus,
    prevKnownStatus: KnownStatus?,
    origin: Origin,
  ): ExecutableQuery<WordHistory> = addWord(dictForm, secondary, partOfSpeech, language, mod, day,
      knownStatus, prevKnownStatus, origin) { id_, dictForm_, secondary_, partOfSpeech_, language_,
      mod_, serverMod, del, day_, knownStatus_, prevKnownStatus_, origin_ ->
    WordHistory(
      id_,
      dictForm_,
      secondary_,
      partOfSpeech_,
      language_,
      mod_,
      serverMod,
      del,
      day_,
      knownStatus_,
      prevKnownStatus_,
      origin_
    )
  }

  /**
   * Returns an ExecutableQuery rather than a Query, so nothing is written until the caller
   * executes it, and the mapper then gets the single row produced by RETURNING. Every column
   * except prevKnownStatus at index 10 is read with !!, so a NULL in any other column throws while
   * the row is mapped.
   */
  public fun <T : Any> addWord(
    dictForm: String,
    secondary: String,
    partOfSpeech: String,
    language: String,
    mod: Long,
    day: Long,
    knownStatus: KnownStatus,
    prevKnownStatus: KnownStatus?,
    origin: Origin,
    mapper: (
      id: Long,
      dictForm: String,
      secondary: String,
      partOfSpeech: String,
      language: String,
      mod: Long,
      serverMod: Long,
      del: Long,
      day: Long,
      knownStatus: KnownStatus,
      prevKnownStatus: KnownStatus?,
      origin: Origin,
    ) -> T,
  ): ExecutableQuery<T> = AddWordQuery(dictForm, secondary, partOfSpeech, language, mod, day,
      knownStatus, prevKnownStatus, origin) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      wordHistoryAdapter.knownStatusAdapter.decode(cursor.getString(9)!!),
      cursor.getString(10)?.let { wordHistoryAdapter.prevKnownStatusAdapter.decode(it) },
      wordHistoryAdapter.originAdapter.decode(cursor.getString(11)!!)
    )
  }

  /**
   * Reads every row, including rows whose del is set, because the SELECT has no WHERE clause.
   */
  public fun getAll(): Query<WordHistory> = getAll { id_, dictForm, secondary, partOfSpeech,
      language, mod, serverMod, del, day, knownStatus, prevKnownStatus, origin ->
    WordHistory(
      id_,
      dictForm,
      secondary,
      partOfSpeech,
      language,
      mod,
      serverMod,
      del,
      day,
      knownStatus,
      prevKnownStatus,
      origin
    )
  }

  /**
   * The number is the identifier the driver may use to cache the prepared statement.
   * arrayOf("wordHistory") is the set of tables whose notifications make the returned Query run
   * again.
   */
  public fun <T : Any> getAll(mapper: (
    id: Long,
    dictForm: String,
    secondary: String,
    partOfSpeech: String,
    language: String,
    mod: Long,
    serverMod: Long,
    del: Long,
    day: Long,
    knownStatus: KnownStatus,
    prevKnownStatus: KnownStatus?,
    origin: Origin,
  ) -> T): Query<T> = Query(-1963730634, arrayOf("wordHistory"), driver, "WordHistory.sq", "getAll",
      "SELECT wordHistory.id, wordHistory.dictForm, wordHistory.secondary, wordHistory.partOfSpeech, wordHistory.language, wordHistory.mod, wordHistory.serverMod, wordHistory.del, wordHistory.day, wordHistory.knownStatus, wordHistory.prevKnownStatus, wordHistory.origin\nFROM wordHistory") { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      wordHistoryAdapter.knownStatusAdapter.decode(cursor.getString(9)!!),
      cursor.getString(10)?.let { wordHistoryAdapter.prevKnownStatusAdapter.decode(it) },
      wordHistoryAdapter.originAdapter.decode(cursor.getString(11)!!)
    )
  }

  /**
   * Wraps each result row in KnownCountByDay. How rows are grouped and counted per day is
   * described on KnownCountByDayQuery.
   */
  public fun getKnownCountByDay(language: String, minDay: Long): Query<KnownCountByDay> =
      getKnownCountByDay(language, minDay) { knownCount, day ->
    KnownCountByDay(
      knownCount,
      day
    )
  }

  /**
   * day is read without !!, so the mapper takes Long?, while knownCount is asserted non-null. Each
   * output row sums at least one word_count greater than 0, so SUM cannot be NULL there.
   */
  public fun <T : Any> getKnownCountByDay(
    language: String,
    minDay: Long,
    mapper: (knownCount: Long, day: Long?) -> T,
  ): Query<T> = KnownCountByDayQuery(language, minDay) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)
    )
  }

  /**
   * Looks up the latest state of one word, part of speech and language recorded before a given
   * day, wrapped as WordHistory.
   */
  public fun getLatestBeforeDayByWord(
    dictForm: String,
    secondary: String,
    partOfSpeech: String,
    language: String,
    beforeDay: Long,
  ): Query<WordHistory> = getLatestBeforeDayByWord(dictForm, secondary, partOfSpeech, language,
      beforeDay) { id_, dictForm_, secondary_, partOfSpeech_, language_, mod, serverMod, del, day,
      knownStatus, prevKnownStatus, origin ->
    WordHistory(
      id_,
      dictForm_,
      secondary_,
      partOfSpeech_,
      language_,
      mod,
      serverMod,
      del,
      day,
      knownStatus,
      prevKnownStatus,
      origin
    )
  }

  /**
   * Like the other readers, this one reads the twelve columns by fixed index, so the SELECT in
   * LatestBeforeDayByWordQuery must keep the same column order.
   */
  public fun <T : Any> getLatestBeforeDayByWord(
    dictForm: String,
    secondary: String,
    partOfSpeech: String,
    language: String,
    beforeDay: Long,
    mapper: (
      id: Long,
      dictForm: String,
      secondary: String,
      partOfSpeech: String,
      language: String,
      mod: Long,
      serverMod: Long,
      del: Long,
      day: Long,
      knownStatus: KnownStatus,
      prevKnownStatus: KnownStatus?,
      origin: Origin,
    ) -> T,
  ): Query<T> = LatestBeforeDayByWordQuery(dictForm, secondary, partOfSpeech, language,
      beforeDay) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      wordHistoryAdapter.knownStatusAdapter.decode(cursor.getString(9)!!),
      cursor.getString(10)?.let { wordHistoryAdapter.prevKnownStatusAdapter.decode(it) },
      wordHistoryAdapter.originAdapter.decode(cursor.getString(11)!!)
    )
  }

  /**
   * Returns rows changed after sinceMod. ChangedAfterQuery explains how del takes part in the
   * comparison.
   */
  public fun getWordHistoryChangedAfter(sinceMod: Long): Query<WordHistory> =
      getWordHistoryChangedAfter(sinceMod) { id_, dictForm, secondary, partOfSpeech, language, mod,
      serverMod, del, day, knownStatus, prevKnownStatus, origin ->
    WordHistory(
      id_,
      dictForm,
      secondary,
      partOfSpeech,
      language,
      mod,
      serverMod,
      del,
      day,
      knownStatus,
      prevKnownStatus,
      origin
    )
  }

  public fun <T : Any> getWordHistoryChangedAfter(sinceMod: Long, mapper: (
    id: Long,
    dictForm: String,
    secondary: String,
    partOfSpeech: String,
    language: String,
    mod: Long,
    serverMod: Long,
    del: Long,
    day: Long,
    knownStatus: KnownStatus,
    prevKnownStatus: KnownStatus?,
    origin: Origin,
  ) -> T): Query<T> = ChangedAfterQuery(sinceMod) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      wordHistoryAdapter.knownStatusAdapter.decode(cursor.getString(9)!!),
      cursor.getString(10)?.let { wordHistoryAdapter.prevKnownStatusAdapter.decode(it) },
      wordHistoryAdapter.originAdapter.decode(cursor.getString(11)!!)
    )
  }

  /**
   * Selects rows with serverMod = -1, the value addWord stores and markAsSynced replaces with 0.
   */
  public fun getWordHistoryToUpload(): Query<WordHistory> = getWordHistoryToUpload { id_, dictForm,
      secondary, partOfSpeech, language, mod, serverMod, del, day, knownStatus, prevKnownStatus,
      origin ->
    WordHistory(
      id_,
      dictForm,
      secondary,
      partOfSpeech,
      language,
      mod,
      serverMod,
      del,
      day,
      knownStatus,
      prevKnownStatus,
      origin
    )
  }

  /**
   * The SELECT has no ORDER BY, so rows come back in whatever order the database returns them.
   */
  public fun <T : Any> getWordHistoryToUpload(mapper: (
    id: Long,
    dictForm: String,
    secondary: String,
    partOfSpeech: String,
    language: String,
    mod: Long,
    serverMod: Long,
    del: Long,
    day: Long,
    knownStatus: KnownStatus,
    prevKnownStatus: KnownStatus?,
    origin: Origin,
  ) -> T): Query<T> = Query(-710621637, arrayOf("wordHistory"), driver, "WordHistory.sq",
      "getWordHistoryToUpload", """
      |SELECT wordHistory.id, wordHistory.dictForm, wordHistory.secondary, wordHistory.partOfSpeech, wordHistory.language, wordHistory.mod, wordHistory.serverMod, wordHistory.del, wordHistory.day, wordHistory.knownStatus, wordHistory.prevKnownStatus, wordHistory.origin
      |FROM wordHistory
      |WHERE serverMod = -1
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      wordHistoryAdapter.knownStatusAdapter.decode(cursor.getString(9)!!),
      cursor.getString(10)?.let { wordHistoryAdapter.prevKnownStatusAdapter.decode(it) },
      wordHistoryAdapter.originAdapter.decode(cursor.getString(11)!!)
    )
  }

  /**
   * Writes a full row whose id, serverMod and del are chosen by the caller, whereas addWord fixes
   * serverMod and del.
   */
  public suspend fun insertWord(
    id: Long?,
    dictForm: String,
    secondary: String,
    partOfSpeech: String,
    language: String,
    mod: Long,
    serverMod: Long,
    del: Long,
    day: Long,
    knownStatus: KnownStatus,
    prevKnownStatus: KnownStatus?,
    origin: Origin,
  ) {
    // The two upsert clauses are tried in order. A clash on id updates the sync and status columns
    // of that row; otherwise a clash on the word-and-day key updates the same columns of the row
    // holding that key. In both cases the existing row keeps its dictForm, secondary,
    // partOfSpeech, language and day.
    driver.execute(-1552758790, """
        |INSERT INTO wordHistory(
        |    id, dictForm, secondary, partOfSpeech, language, mod, serverMod, del, day, knownStatus, prevKnownStatus, origin
        |)
        |VALUES (
        |    ?,
        |    ?,
        |    ?,
        |    ?,
        |    ?,
        |    ?,
        |    ?,
        |    ?,
        |    ?,
        |    ?,
        |    ?,
        |    ?
        |)
        |ON CONFLICT (id)
        |DO UPDATE SET
        |    mod = excluded.mod,
        |    serverMod = excluded.serverMod,
        |    del = excluded.del,
        |    knownStatus = excluded.knownStatus,
        |    prevKnownStatus = excluded.prevKnownStatus,
        |    origin = excluded.origin
        |ON CONFLICT (dictForm, secondary, partOfSpeech, language, day)
        |DO UPDATE SET
        |    mod = excluded.mod,
        |    serverMod = excluded.serverMod,
        |    del = excluded.del,
        |    knownStatus = excluded.knownStatus,
        |    prevKnownStatus = excluded.prevKnownStatus,
        |    origin = excluded.origin
        """.trimMargin(), 12) {
      // Bind indexes 0 to 11 follow the column list, and id may be null.
      bindLong(0, id)
      bindString(1, dictForm)
      bindString(2, secondary)
      bindString(3, partOfSpeech)
      bindString(4, language)
      bindLong(5, mod)
      bindLong(6, serverMod)
      bindLong(7, del)
      bindLong(8, day)
      bindString(9, wordHistoryAdapter.knownStatusAdapter.encode(knownStatus))
      // A null prevKnownStatus is bound as SQL NULL and never reaches the adapter.
      bindString(10, prevKnownStatus?.let { wordHistoryAdapter.prevKnownStatusAdapter.encode(it) })
      bindString(11, wordHistoryAdapter.originAdapter.encode(origin))
    }.await()
    // Uses the statement's identifier and names wordHistory, so every Query listening on that
    // table re-runs, including getKnownCountByDay.
    notifyQueries(-1552758790) { emit -> emit("wordHistory") }
  }

  /**
   * Sets serverMod to 0 for each listed id, which removes those rows from getWordHistoryToUpload.
   * Ids not in the table match nothing, and a repeated id still updates its row only once.
   */
  public suspend fun markAsSynced(id: Collection<Long>): Unit {
    // One placeholder per id in the IN list
    val idIndexes = createArguments(count = id.size)
    // Passes a null identifier because the statement text changes with the number of ids, for
    // example three ids give IN (?, ?, ?). A null identifier tells the driver not to reuse a
    // cached statement.
    driver.execute(null, """
    |UPDATE wordHistory
    |SET serverMod = 0
    |WHERE id IN $idIndexes
    """.trimMargin(), id.size) {
      // Placeholder i gets the i-th id in the collection's iteration order, matching the list
      // built by createArguments.
      id.forEachIndexed { index, id_ ->
        bindLong(index, id_)
      }
    }.await()
    // Listeners on wordHistory re-run after the update, so an open upload query drops the rows
    // that are now synced.
    notifyQueries(-755377358) { emit -> emit("wordHistory") }
  }

  /**
   * Removes the row outright instead of setting del, so getWordHistoryChangedAfter can no longer
   * report it.
   */
  public suspend fun deleteWord(id: Long) {
    driver.execute(142882753, """
    |DELETE
    |FROM wordHistory
    |WHERE id = ?
    """.trimMargin(), 1) {
      bindLong(0, id)
    }.await()
    notifyQueries(142882753) { emit -> emit("wordHistory") }
  }

  /**
   * Holds the arguments of one addWord call. As an ExecutableQuery it registers no listeners, and
   * it runs the statement again each time it is executed.
   */
  private inner class AddWordQuery<out T : Any>(
    public val dictForm: String,
    public val secondary: String,
    public val partOfSpeech: String,
    public val language: String,
    public val mod: Long,
    public val day: Long,
    public val knownStatus: KnownStatus,
    public val prevKnownStatus: KnownStatus?,
    public val origin: Origin,
    mapper: (SqlCursor) -> T,
  ) : ExecutableQuery<T>(mapper) {
    /**
     * Inserts a new row waiting for upload, with serverMod -1 and del 0. If a row already exists
     * for the same word, part of speech, language and day, that row takes the new mod, status and
     * origin, and its serverMod goes back to -1, while its id and del keep their old values.
     * RETURNING gives back the final row in either case: a second call for the same word on day 12
     * returns the first call's id with the new knownStatus.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1938437558, """
    |INSERT INTO wordHistory(
    |    dictForm, secondary, partOfSpeech, language, mod, serverMod, del, day, knownStatus, prevKnownStatus, origin
    |)
    |VALUES (
    |    ?,
    |    ?,
    |    ?,
    |    ?,
    |    ?,
    |    -1,
    |    0,
    |    ?,
    |    ?,
    |    ?,
    |    ?
    |)
    |ON CONFLICT (dictForm, secondary, partOfSpeech, language, day)
    |DO UPDATE SET
    |    mod = excluded.mod,
    |    serverMod = excluded.serverMod,
    |    knownStatus = excluded.knownStatus,
    |    prevKnownStatus = excluded.prevKnownStatus,
    |    origin = excluded.origin
    |RETURNING wordHistory.id, wordHistory.dictForm, wordHistory.secondary, wordHistory.partOfSpeech, wordHistory.language, wordHistory.mod, wordHistory.serverMod, wordHistory.del, wordHistory.day, wordHistory.knownStatus, wordHistory.prevKnownStatus, wordHistory.origin
    """.trimMargin(), mapper, 9) {
      // There are nine placeholders, bound 0 to 8 in column order with the two literal columns
      // skipped, so day goes to index 5 and not 7.
      bindString(0, dictForm)
      bindString(1, secondary)
      bindString(2, partOfSpeech)
      bindString(3, language)
      bindLong(4, mod)
      bindLong(5, day)
      bindString(6, wordHistoryAdapter.knownStatusAdapter.encode(knownStatus))
      bindString(7, prevKnownStatus?.let { wordHistoryAdapter.prevKnownStatusAdapter.encode(it) })
      bindString(8, wordHistoryAdapter.originAdapter.encode(origin))
    }

    override fun toString(): String = "WordHistory.sq:add"
  }

  /**
   * Holds language and minDay for the per-day known-word count and re-runs when either table it
   * reads changes.
   */
  private inner class KnownCountByDayQuery<out T : Any>(
    public val language: String,
    public val minDay: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens on WordList as well as wordHistory because the count joins both tables, so a status
     * change in WordList alone also re-runs the query.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("wordHistory", "WordList", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("wordHistory", "WordList", listener = listener)
    }

    /**
     * Each inner group is one dictForm/secondary/language, dated by its earliest matching day, so
     * a word known on days 5 and 7 is counted only on day 5. word_count is the number of distinct
     * non-empty partOfSpeech values, or 1 when the group has only empty ones. The outer SUM adds
     * up word_count per day. Only KNOWN rows with del = 0 from minDay
     * onward are included.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-305058898, """
    |SELECT
    |    SUM(word_count) AS knownCount,
    |    _day AS day
    |FROM (
    |    SELECT
    |        MIN(wh.day) AS _day,
    |        CASE
    |            WHEN COUNT(CASE WHEN wh.partOfSpeech != '' THEN 1 END) > 0 THEN
    |                COUNT(DISTINCT CASE WHEN wh.partOfSpeech != '' THEN wh.partOfSpeech END)
    |            WHEN COUNT(CASE WHEN wh.partOfSpeech = '' THEN 1 END) > 0 THEN
    |                1
    |            ELSE
    |                0
    |        END AS word_count
    |
    |    FROM wordHistory wh, WordList wl
    |
    |    WHERE
    |        wh.dictForm = wl.dictForm AND
    |        wh.secondary = wl.secondary AND
    |        wh.partOfSpeech = wl.partOfSpeech AND
    |        wh.language = wl.language AND
    |        wh.knownStatus = wl.knownStatus AND
    |
    |        wh.knownStatus = 'KNOWN' AND
    |        wh.language = ? AND
    |        wh.del = 0 AND
    |        wh.day >= ?
    |
    |    GROUP BY
    |        wh.dictForm,
    |        wh.secondary,
    |        wh.language
    |) X
    |WHERE word_count > 0
    |GROUP BY day
    |ORDER BY day ASC
    """.trimMargin(), mapper, 2) {
      // language fills the first placeholder and minDay the second, matching their order in the
      // WHERE clause. The join also requires wl.knownStatus to equal wh.knownStatus, so a history
      // row counts only while the word's WordList entry is still KNOWN.
      bindString(0, language)
      bindLong(1, minDay)
    }

    override fun toString(): String = "WordHistory.sq:getKnownCountByDay"
  }

  /**
   * Holds the word key and day bound for one lookup and re-runs whenever wordHistory changes.
   */
  private inner class LatestBeforeDayByWordQuery<out T : Any>(
    public val dictForm: String,
    public val secondary: String,
    public val partOfSpeech: String,
    public val language: String,
    public val beforeDay: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("wordHistory", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("wordHistory", listener = listener)
    }

    /**
     * Picks the most recently modified row strictly before beforeDay, ordering by mod and not by
     * day. With rows on day 3 (mod 50) and day 8 (mod 40) and beforeDay 10, the day-3 row wins.
     * Rows with del set are not filtered out, and if nothing matches the result is empty.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(835271628, """
    |SELECT wordHistory.id, wordHistory.dictForm, wordHistory.secondary, wordHistory.partOfSpeech, wordHistory.language, wordHistory.mod, wordHistory.serverMod, wordHistory.del, wordHistory.day, wordHistory.knownStatus, wordHistory.prevKnownStatus, wordHistory.origin
    |FROM wordHistory
    |WHERE dictForm = ?
    |    AND secondary = ?
    |    AND partOfSpeech = ?
    |    AND language = ?
    |    AND day < ?
    |ORDER BY mod DESC
    |LIMIT 1
    """.trimMargin(), mapper, 5) {
      bindString(0, dictForm)
      bindString(1, secondary)
      bindString(2, partOfSpeech)
      bindString(3, language)
      bindLong(4, beforeDay)
    }

    override fun toString(): String = "WordHistory.sq:getLatestBeforeDayByWord"
  }

  /**
   * Holds the single sinceMod bound shared by both halves of the change test.
   */
  private inner class ChangedAfterQuery<out T : Any>(
    public val sinceMod: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("wordHistory", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("wordHistory", listener = listener)
    }

    /**
     * Compares both mod and del against the same sinceMod, which is bound twice, so del acts as a
     * change time. With sinceMod 100, a row with mod 90 and del 120 is returned, and a row with
     * mod 90 and del 0 is not.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-303431193, """
    |SELECT wordHistory.id, wordHistory.dictForm, wordHistory.secondary, wordHistory.partOfSpeech, wordHistory.language, wordHistory.mod, wordHistory.serverMod, wordHistory.del, wordHistory.day, wordHistory.knownStatus, wordHistory.prevKnownStatus, wordHistory.origin
    |FROM wordHistory
    |WHERE mod > ? OR del > ?
    """.trimMargin(), mapper, 2) {
      bindLong(0, sinceMod)
      bindLong(1, sinceMod)
    }

    override fun toString(): String = "WordHistory.sq:getWordHistoryChangedAfter"
  }
}

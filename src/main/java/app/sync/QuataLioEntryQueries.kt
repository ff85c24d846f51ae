/*
 * Stores and looks up quataLioEntry rows through a SQLDelight driver. Three suspending writes (an
 * insert and two deletes) run their statement, await it, then notify the "quataLioEntry" key. The
 * search Query classes register their listeners under that same key, so observers re-run after
 * each write. Four searches filter by a set of quataLioInfoId values, a language and a type, plus
 * either one LIKE pattern or a set of exact values on reading or term. Each search builds its SQL
 * on every execute, because the number of placeholders depends on the sizes of the collections it
 * was given.
 */
package app.sync

import app.cash.sqldelight.Query
import app.cash.sqldelight.SuspendingTransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Queries for the quataLioEntry table. Every write notifies listeners registered under that
 * table name, and each search query registers under it.
 */
public class QuataLioEntryQueries(
  driver: SqlDriver,
) : SuspendingTransacterImpl(driver) {
  /**
   * Adds one row; the id column is not in the column list, so it is left for the database to
   * supply.
   */
  public suspend fun insert(
    lang: String,
    type: Long,
    term: String,
    reading: String,
    termAlt: String,
    definition: String,
    frequency: Long,
    vocabularyTags: String,
    quataLioInfoId: Long,
  ) {
    // The fixed identifier lets the driver reuse the prepared statement. The same number is passed
    // to notifyQueries below, and 9 is the count of parameters bound in the block.
    driver.execute(-1409052982, """
        |INSERT INTO quataLioEntry(
        |    lang, type, term, reading, termAlt, definition, frequency, vocabularyTags, quataLioInfoId
        |)
        |VALUES (
        |    ?, ?, ?, ?, ?, ?, ?, ?, ?
        |)
        """.trimMargin(), 9) {
          // Indexes are zero-based and follow the order of the column list in the INSERT, so
          // reordering either side silently stores values in the wrong columns.
          bindString(0, lang)
          bindLong(1, type)
          bindString(2, term)
          bindString(3, reading)
          bindString(4, termAlt)
          bindString(5, definition)
          bindLong(6, frequency)
          bindString(7, vocabularyTags)
          bindLong(8, quataLioInfoId)
        }.await()
    // Runs only after await returns, so listeners that re-query see the inserted row.
    notifyQueries(-1409052982) { emit ->
      emit("quataLioEntry")
    }
  }

  /**
   * Removes every row whose lang equals the argument. Unlike the searches, this comparison carries
   * no COLLATE NOCASE clause.
   */
  public suspend fun deleteByLang(lang: String) {
    driver.execute(-1408926413, """
        |DELETE
        |FROM quataLioEntry
        |WHERE lang = ?
        """.trimMargin(), 1) {
          bindString(0, lang)
        }.await()
    notifyQueries(-1408926413) { emit ->
      emit("quataLioEntry")
    }
  }

  /**
   * Removes all rows linked to one quataLioInfoId. Deleting zero rows still sends the
   * notification.
   */
  public suspend fun deleteByInfoId(quataLioInfoId: Long) {
    driver.execute(1472512434, """
        |DELETE
        |FROM quataLioEntry
        |WHERE quataLioInfoId = ?
        """.trimMargin(), 1) {
          bindLong(0, quataLioInfoId)
        }.await()
    notifyQueries(1472512434) { emit ->
      emit("quataLioEntry")
    }
  }

  /**
   * Builds the result as QuataLioEntry objects by passing the constructor as the mapper. lang_ and
   * type_ carry underscores so they do not shadow the method's own lang and type parameters.
   */
  public fun searchReading(
    resourceIdsToSearch: Collection<Long>,
    lang: String,
    type: Long,
    readingQuery: String,
  ): Query<QuataLioEntry> = searchReadingWithMapper(resourceIdsToSearch, lang, type,
      readingQuery) { id, lang_, type_, term, reading, termAlt, definition, frequency,
      vocabularyTags, quataLioInfoId ->
    QuataLioEntry(id, lang_, type_, term, reading, termAlt, definition, frequency,
        vocabularyTags, quataLioInfoId)
  }

  /**
   * The mapper receives the columns in SELECT order, indexes 0 to 9. Each `!!` throws
   * NullPointerException if that column holds NULL in a row.
   */
  public fun <T : Any> searchReadingWithMapper(
    resourceIdsToSearch: Collection<Long>,
    lang: String,
    type: Long,
    readingQuery: String,
    mapper: (id: Long, lang: String, type: Long, term: String, reading: String, termAlt: String,
        definition: String, frequency: Long, vocabularyTags: String, quataLioInfoId: Long) -> T,
  ): Query<T> = SearchReading(resourceIdsToSearch, lang, type, readingQuery) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7)!!,
      cursor.getString(8)!!,
      cursor.getLong(9)!!
    )
  }

  /**
   * Exact-match counterpart of searchReading: a row matches when its reading equals any element of
   * readingQueries.
   */
  public fun searchReadingMany(
    resourceIdsToSearch: Collection<Long>,
    lang: String,
    type: Long,
    readingQueries: Collection<String>,
  ): Query<QuataLioEntry> = searchReadingManyWithMapper(resourceIdsToSearch, lang,
      type, readingQueries) { id, lang_, type_, term, reading, termAlt, definition, frequency,
      vocabularyTags, quataLioInfoId ->
    QuataLioEntry(id, lang_, type_, term, reading, termAlt, definition, frequency,
        vocabularyTags, quataLioInfoId)
  }

  public fun <T : Any> searchReadingManyWithMapper(
    resourceIdsToSearch: Collection<Long>,
    lang: String,
    type: Long,
    readingQueries: Collection<String>,
    mapper: (id: Long, lang: String, type: Long, term: String, reading: String, termAlt: String,
        definition: String, frequency: Long, vocabularyTags: String, quataLioInfoId: Long) -> T,
  ): Query<T> = SearchReadingMany(resourceIdsToSearch, lang, type, readingQueries) {
      // The cursor columns are read in the same order and with the same NULL handling as in
      // searchReadingWithMapper.
      cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7)!!,
      cursor.getString(8)!!,
      cursor.getLong(9)!!
    )
  }

  /**
   * Matches term against a single LIKE pattern, within the given quataLioInfoId set, language and
   * type.
   */
  public fun searchTerm(
    resourceIdsToSearch: Collection<Long>,
    lang: String,
    type: Long,
    termQuery: String,
  ): Query<QuataLioEntry> = searchTermWithMapper(resourceIdsToSearch, lang, type,
      termQuery) { id, lang_, type_, term, reading, termAlt, definition, frequency, vocabularyTags,
      quataLioInfoId ->
    QuataLioEntry(id, lang_, type_, term, reading, termAlt, definition, frequency,
        vocabularyTags, quataLioInfoId)
  }

  /**
   * Apart from the Query class it creates, this is identical to searchReadingWithMapper, including
   * the column order and the `!!` on every column.
   */
  public fun <T : Any> searchTermWithMapper(
    resourceIdsToSearch: Collection<Long>,
    lang: String,
    type: Long,
    termQuery: String,
    mapper: (id: Long, lang: String, type: Long, term: String, reading: String, termAlt: String,
        definition: String, frequency: Long, vocabularyTags: String, quataLioInfoId: Long) -> T,
  ): Query<T> = SearchTerm(resourceIdsToSearch, lang, type, termQuery) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7)!!,
      cursor.getString(8)!!,
      cursor.getLong(9)!!
    )
  }

  /**
   * A row matches when its term equals any element of termQueries, compared case-insensitively.
   */
  public fun searchTermMany(
    resourceIdsToSearch: Collection<Long>,
    lang: String,
    type: Long,
    termQueries: Collection<String>,
  ): Query<QuataLioEntry> = searchTermManyWithMapper(resourceIdsToSearch, lang, type,
      termQueries) { id, lang_, type_, term, reading, termAlt, definition, frequency, vocabularyTags,
      quataLioInfoId ->
    QuataLioEntry(id, lang_, type_, term, reading, termAlt, definition, frequency,
        vocabularyTags, quataLioInfoId)
  }

  /**
   * Wraps SearchTermMany with a mapper that reads the ten columns in SELECT order.
   */
  public fun <T : Any> searchTermManyWithMapper(
    resourceIdsToSearch: Collection<Long>,
    lang: String,
    type: Long,
    termQueries: Collection<String>,
    mapper: (id: Long, lang: String, type: Long, term: String, reading: String, termAlt: String,
        definition: String, frequency: Long, vocabularyTags: String, quataLioInfoId: Long) -> T,
  ): Query<T> = SearchTermMany(resourceIdsToSearch, lang, type, termQueries) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7)!!,
      cursor.getString(8)!!,
      cursor.getLong(9)!!
    )
  }

  /**
   * Holds the arguments until execute runs. The Query base class calls execute whenever results
   * are requested, so each run rebuilds the SQL from the current collection sizes.
   */
  private inner class SearchReadingMany<out T : Any>(
    public val resourceIdsToSearch: Collection<Long>,
    public val lang: String,
    public val type: Long,
    public val readingQueries: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener): Unit {
      driver.addListener("quataLioEntry", listener = listener)
    }

    override fun removeListener(listener: Query.Listener): Unit {
      driver.removeListener("quataLioEntry", listener = listener)
    }

    /**
     * The SQL text and the parameter count both depend on the sizes of the two collections. Both
     * must be read in the same order the bind block iterates them.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // createArguments yields a parenthesized list with one ? per element, which is spliced
      // straight into the IN clause.
      val resourceIdsPlaceholders = createArguments(resourceIdsToSearch.size)

      val readingQueriesPlaceholders = createArguments(readingQueries.size)

      // A null identifier keeps the driver from caching the statement under one key, since its
      // text changes with the collection sizes. The parameter count is the ids, plus lang and
      // type, plus the readings.
      return driver.executeQuery(null,
          """
      |SELECT quataLioEntry.id, quataLioEntry.lang, quataLioEntry.type, quataLioEntry.term, quataLioEntry.reading, quataLioEntry.termAlt, quataLioEntry.definition, quataLioEntry.frequency, quataLioEntry.vocabularyTags, quataLioEntry.quataLioInfoId
      |FROM quataLioEntry
      |WHERE quataLioInfoId IN $resourceIdsPlaceholders AND lang = ? COLLATE NOCASE AND type = ? AND reading IN $readingQueriesPlaceholders COLLATE NOCASE
      """.trimMargin(), mapper, resourceIdsToSearch.size + 2 + readingQueries.size) {
        // Example: with 3 ids and 2 readings, the ids bind at 0, 1 and 2, lang at 3, type at 4,
        // and the readings at 5 and 6. That is 7 parameters, which is 3 + 2 + 2.
        resourceIdsToSearch.forEachIndexed { index, resourceId ->
              bindLong(0 + index, resourceId)
            }
        bindString(0 + resourceIdsToSearch.size, lang)
        bindLong(1 + resourceIdsToSearch.size, type)
        // The offset 2 skips the lang and type slots that follow the ids.
        readingQueries.forEachIndexed { index, readingQuery ->
              bindString(2 + index + resourceIdsToSearch.size, readingQuery)
            }
      }
    }

    /**
     * The string names the source query and has no effect on execution.
     */
    override fun toString(): String = "quataLioEntry.sq:searchReadingMany"
  }

  /**
   * Single-pattern reading search. The parameter count is fixed at the id count plus 3.
   */
  private inner class SearchReading<out T : Any>(
    public val resourceIdsToSearch: Collection<Long>,
    public val lang: String,
    public val type: Long,
    public val readingQuery: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener): Unit {
      driver.addListener("quataLioEntry", listener = listener)
    }

    override fun removeListener(listener: Query.Listener): Unit {
      driver.removeListener("quataLioEntry", listener = listener)
    }

    /**
     * SQLite's COLLATE NOCASE folds only ASCII letters, so non-ASCII case differences in lang or
     * reading still count as different.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val resourceIdsPlaceholders = createArguments(resourceIdsToSearch.size)

      return driver.executeQuery(null, """
      |SELECT quataLioEntry.id, quataLioEntry.lang, quataLioEntry.type, quataLioEntry.term, quataLioEntry.reading, quataLioEntry.termAlt, quataLioEntry.definition, quataLioEntry.frequency, quataLioEntry.vocabularyTags, quataLioEntry.quataLioInfoId
      |FROM quataLioEntry
      |WHERE quataLioInfoId IN $resourceIdsPlaceholders AND lang = ? COLLATE NOCASE AND type = ? AND reading LIKE ? COLLATE NOCASE
      """.trimMargin(), mapper, resourceIdsToSearch.size + 3) {
        resourceIdsToSearch.forEachIndexed { index, resourceId ->
              bindLong(0 + index, resourceId)
            }
        bindString(0 + resourceIdsToSearch.size, lang)
        bindLong(1 + resourceIdsToSearch.size, type)
        // The pattern is bound as given. Any % or _ the caller includes acts as a LIKE wildcard,
        // and without them LIKE behaves as an equality test.
        bindString(2 + resourceIdsToSearch.size, readingQuery)
      }
    }

    override fun toString(): String = "quataLioEntry.sq:searchReading"
  }

  /**
   * Same shape as SearchReadingMany, but it compares the term column instead of reading.
   */
  private inner class SearchTermMany<out T : Any>(
    public val resourceIdsToSearch: Collection<Long>,
    public val lang: String,
    public val type: Long,
    public val termQueries: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener): Unit {
      driver.addListener("quataLioEntry", listener = listener)
    }

    override fun removeListener(listener: Query.Listener): Unit {
      driver.removeListener("quataLioEntry", listener = listener)
    }

    /**
     * Example: with 2 ids and 4 terms there are 8 parameters: the ids at 0 and 1, lang at 2, type
     * at 3, and the terms at 4 to 7.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val resourceIdsPlaceholders = createArguments(resourceIdsToSearch.size)

      val termQueriesPlaceholders = createArguments(termQueries.size)

      return driver.executeQuery(null, """
      |SELECT quataLioEntry.id, quataLioEntry.lang, quataLioEntry.type, quataLioEntry.term, quataLioEntry.reading, quataLioEntry.termAlt, quataLioEntry.definition, quataLioEntry.frequency, quataLioEntry.vocabularyTags, quataLioEntry.quataLioInfoId
      |FROM quataLioEntry
      |WHERE quataLioInfoId IN $resourceIdsPlaceholders AND lang = ? COLLATE NOCASE AND type = ? AND term IN $termQueriesPlaceholders COLLATE NOCASE
      """.trimMargin(), mapper, resourceIdsToSearch.size + 2 + termQueries.size) {
        resourceIdsToSearch.forEachIndexed { index, resourceId ->
              bindLong(0 + index, resourceId)
            }
        bindString(0 + resourceIdsToSearch.size, lang)
        bindLong(1 + resourceIdsToSearch.size, type)
        // A collection holding duplicate terms produces repeated placeholders; an IN list with
        // duplicates matches the same rows as one without them.
        termQueries.forEachIndexed { index, termQuery ->
              bindString(2 + index + resourceIdsToSearch.size, termQuery)
            }
      }
    }

    override fun toString(): String = "quataLioEntry.sq:searchTermMany"
  }

  /**
   * Single-pattern term search; it binds like SearchReading, with term in place of reading.
   */
  private inner class SearchTerm<out T : Any>(
    public val resourceIdsToSearch: Collection<Long>,
    public val lang: String,
    public val type: Long,
    public val termQuery: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener): Unit {
      driver.addListener("quataLioEntry", listener = listener)
    }

    override fun removeListener(listener: Query.Listener): Unit {
      driver.removeListener("quataLioEntry", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val resourceIdsPlaceholders = createArguments(resourceIdsToSearch.size)

      return driver.executeQuery(null, """
      |SELECT quataLioEntry.id, quataLioEntry.lang, quataLioEntry.type, quataLioEntry.term, quataLioEntry.reading, quataLioEntry.termAlt, quataLioEntry.definition, quataLioEntry.frequency, quataLioEntry.vocabularyTags, quataLioEntry.quataLioInfoId
      |FROM quataLioEntry
      |WHERE quataLioInfoId IN $resourceIdsPlaceholders AND lang = ? COLLATE NOCASE AND type = ? AND term LIKE ? COLLATE NOCASE
      """.trimMargin(), mapper, resourceIdsToSearch.size + 3) {
        resourceIdsToSearch.forEachIndexed { index, resourceId ->
              bindLong(0 + index, resourceId)
            }
        bindString(0 + resourceIdsToSearch.size, lang)
        bindLong(1 + resourceIdsToSearch.size, type)
        // The pattern takes the last slot, after the ids, lang and type.
        bindString(2 + resourceIdsToSearch.size, termQuery)
      }
    }

    /**
     * Identifies this query when the Query object is printed.
     */
    override fun toString(): String = "quataLioEntry.sq:searchTerm"
  }
}

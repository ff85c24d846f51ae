/*
 * Reads and writes rows of the deck table through a SQLDelight SqlDriver, returning observable
 * Query objects for reads and suspending functions for writes. Every read registers its listeners
 * on the "deck" table, and every write ends with notifyQueries emitting "deck", so a change made
 * by any writer makes live queries run again. The serverMod column carries sync state: local edits
 * set it to -1, getDecksToUpload collects rows with -1, and markIdsSynced sets it back to 0. Most
 * reads hide soft-deleted rows by requiring del = 0 and seedDel = 0. getDecksToUpload,
 * getChangedAfter and the learning-material lookup also return rows that have del set.
 */
package app.sync

import app.cash.sqldelight.Query
import app.cash.sqldelight.SuspendingTransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Extends SuspendingTransacterImpl, which supplies the transaction block used by
 * insertOrUpdateIfNewer and the notifyQueries calls that wake listeners after each write. The
 * driver passed in is the one every statement here runs on.
 */
public class WordDao(
  driver: SqlDriver,
) : SuspendingTransacterImpl(driver) {
  /**
   * Has no bound parameters, so the SQL text goes straight to the library's Query factory instead
   * of a custom subclass. The cursor lambda reads column 0 with !!, so it throws if that column is
   * null.
   */
  public fun getIds(): Query<Long> = Query(
    -1_997_846_220,
    arrayOf("deck"),
    driver,
    "Deck.sq",
    "ids",
    """
    |SELECT id
    |FROM deck
    |WHERE del = 0
    |AND seedDel = 0
    """.trimMargin()
  ) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Returns the ids of live decks whose lang equals the argument. The lang value is stored on
   * IdsByLangQuery and bound each time the query runs, including reruns after a deck change.
   */
  public fun idsByLang(lang: String): Query<Long> = IdsByLangQuery(lang) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Same as idsByLang, but it also drops decks that have a learningMaterialId, so only decks with
   * a null learningMaterialId are listed.
   */
  public fun idsByLangExcludingLearningMaterials(lang: String): Query<Long> =
      IdsByLangExcludingLearningMaterialsQuery(lang) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Yields at most one id: the largest id among live decks in that language. It yields no row when
   * the language has none, so executeAsOneOrNull is the accessor that handles that case without
   * throwing.
   */
  public fun lastCreatedIdForLang(lang: String): Query<Long> =
      LastCreatedIdForLangQuery(lang) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Clears the upload mark by setting serverMod to 0 for each given id, the counterpart of the
   * serverMod = -1 test in getDecksToUpload. The SQL text depends on how many ids there are, so
   * the statement runs with a null identifier. That makes the driver prepare it fresh rather than
   * reuse a statement with a different placeholder count.
   */
  public suspend fun markIdsSynced(ids: Collection<Long>) {
    // "(?,?,...)" with one placeholder per id
    val idsIndexes = createArguments(ids.size)
    // Binds the ids in the collection's iteration order to positions 0, 1, 2 and so on, matching
    // the placeholders that createArguments produced for the same size.
    driver.execute(
      identifier = null,
      sql = """
      |UPDATE deck
      |SET serverMod = 0
      |WHERE id IN $idsIndexes
      """.trimMargin(),
      parameters = ids.size,
      binders = {
        ids.forEachIndexed { index, id -> bindLong(index, id) }
      }
    ).await()
    // Runs only after the update has completed, so listeners on deck query again and see serverMod
    // = 0 on the synced rows.
    notifyQueries(-1_641_342_695) { emit ->
      emit("deck")
    }
  }

  /**
   * Maps each row into the Deck constructor; see getDecksToUploadMapped for the column order.
   */
  public fun getDecksToUpload(): Query<Deck> = getDecksToUploadMapped(::Deck)

  /**
   * Selects every deck with serverMod = -1, including soft-deleted ones, since the query has no
   * del or seedDel filter. The mapper receives the 32 columns in SELECT order, read by index.
   * Every getter except learningMaterialId at index 28 is followed by !!, so a null in any other
   * column throws when the row is mapped. Changing the SELECT list means changing these indexes
   * and the mapper signature together.
   */
  public fun <T : Any> getDecksToUploadMapped(mapper: (
    id: Long,
    mod: Long,
    serverMod: Long,
    del: Long,
    lang: String,
    name: String,
    icon: String,
    lastRecalc: Long,
    newBatchMax: Long,
    newBatchSize: Long,
    newGraduateCount: Long,
    factorMon: Double,
    factorTue: Double,
    factorWed: Double,
    factorThu: Double,
    factorFri: Double,
    factorSat: Double,
    factorSun: Double,
    retention10: Double,
    retention35: Double,
    retention100: Double,
    retention350: Double,
    retention1000: Double,
    intervalFactor10: Double,
    intervalFactor35: Double,
    intervalFactor100: Double,
    intervalFactor350: Double,
    intervalFactor1000: Double,
    learningMaterialId: Long?,
    seedMod: Long,
    seedDel: Long,
    courseType: String
  ) -> T): Query<T> = Query(
    1_878_681_268,
    arrayOf("deck"),
    driver,
    "Deck.sq",
    "getDecksToUpload",
    """
    |SELECT deck.id, deck.mod, deck.serverMod, deck.del, deck.lang, deck.name, deck.icon, deck.lastRecalc, deck.newBatchMax, deck.newBatchSize, deck.newGraduateCount, deck.factorMon, deck.factorTue, deck.factorWed, deck.factorThu, deck.factorFri, deck.factorSat, deck.factorSun, deck.retention10, deck.retention35, deck.retention100, deck.retention350, deck.retention1000, deck.intervalFactor10, deck.intervalFactor35, deck.intervalFactor100, deck.intervalFactor350, deck.intervalFactor1000, deck.learningMaterialId, deck.seedMod, deck.seedDel, deck.courseType FROM deck
    |WHERE serverMod = -1
    """.trimMargin()
  ) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getDouble(11)!!,
      cursor.getDouble(12)!!,
      cursor.getDouble(13)!!,
      cursor.getDouble(14)!!,
      cursor.getDouble(15)!!,
      cursor.getDouble(16)!!,
      cursor.getDouble(17)!!,
      cursor.getDouble(18)!!,
      cursor.getDouble(19)!!,
      cursor.getDouble(20)!!,
      cursor.getDouble(21)!!,
      cursor.getDouble(22)!!,
      cursor.getDouble(23)!!,
      cursor.getDouble(24)!!,
      cursor.getDouble(25)!!,
      cursor.getDouble(26)!!,
      cursor.getDouble(27)!!,
      cursor.getLong(28),
      cursor.getLong(29)!!,
      cursor.getLong(30)!!,
      cursor.getString(31)!!
    )
  }

  /**
   * Deck-typed form of getChangedAfterMapped.
   */
  public fun getChangedAfter(since: Long): Query<Deck> =
      getChangedAfterMapped(since, ::Deck)

  /**
   * Uses the same 32-column mapping as getDecksToUploadMapped, fed by ChangedAfterQuery, which
   * filters by the since value.
   */
  public fun <T : Any> getChangedAfterMapped(since: Long, mapper: (
    id: Long,
    mod: Long,
    serverMod: Long,
    del: Long,
    lang: String,
    name: String,
    icon: String,
    lastRecalc: Long,
    newBatchMax: Long,
    newBatchSize: Long,
    newGraduateCount: Long,
    factorMon: Double,
    factorTue: Double,
    factorWed: Double,
    factorThu: Double,
    factorFri: Double,
    factorSat: Double,
    factorSun: Double,
    retention10: Double,
    retention35: Double,
    retention100: Double,
    retention350: Double,
    retention1000: Double,
    intervalFactor10: Double,
    intervalFactor35: Double,
    intervalFactor100: Double,
    intervalFactor350: Double,
    intervalFactor1000: Double,
    learningMaterialId: Long?,
    seedMod: Long,
    seedDel: Long,
    courseType: String
  ) -> T): Query<T> = ChangedAfterQuery(since) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getDouble(11)!!,
      cursor.getDouble(12)!!,
      cursor.getDouble(13)!!,
      cursor.getDouble(14)!!,
      cursor.getDouble(15)!!,
      cursor.getDouble(16)!!,
      cursor.getDouble(17)!!,
      cursor.getDouble(18)!!,
      cursor.getDouble(19)!!,
      cursor.getDouble(20)!!,
      cursor.getDouble(21)!!,
      cursor.getDouble(22)!!,
      cursor.getDouble(23)!!,
      cursor.getDouble(24)!!,
      cursor.getDouble(25)!!,
      cursor.getDouble(26)!!,
      cursor.getDouble(27)!!,
      cursor.getLong(28),
      cursor.getLong(29)!!,
      cursor.getLong(30)!!,
      cursor.getString(31)!!
    )
  }

  /**
   * Holds the since value so it can be bound again whenever the query is executed, including
   * reruns triggered by a notification on the deck table.
   */
  private inner class ChangedAfterQuery<out T : Any>(
    public val since: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers on the deck table, which is the only table name the writes here emit. Every
     * insert, update or delete in this class therefore triggers this query again.
     */
    public override fun addListener(listener: Listener): Unit =
        driver.addListener("deck", listener = listener)

    public override fun removeListener(listener: Listener): Unit =
        driver.removeListener("deck", listener = listener)

    /**
     * Returns rows whose mod or del is greater than since, with no del = 0 or seedDel = 0 filter,
     * so soft-deleted rows are included. With since = 100, a row with mod 50 and del 120 is
     * returned through the del test, and a row with mod 150 and del 0 through the mod test. A row
     * with mod 100 and del 0 is not returned, because both comparisons are strict.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(723_041_760, """
    |SELECT deck.id, deck.mod, deck.serverMod, deck.del, deck.lang, deck.name, deck.icon, deck.lastRecalc, deck.newBatchMax, deck.newBatchSize, deck.newGraduateCount, deck.factorMon, deck.factorTue, deck.factorWed, deck.factorThu, deck.factorFri, deck.factorSat, deck.factorSun, deck.retention10, deck.retention35, deck.retention100, deck.retention350, deck.retention1000, deck.intervalFactor10, deck.intervalFactor35, deck.intervalFactor100, deck.intervalFactor350, deck.intervalFactor1000, deck.learningMaterialId, deck.seedMod, deck.seedDel, deck.courseType FROM deck
    |WHERE mod > ? OR del > ?
    """.trimMargin(), mapper, 2) {
      // The same since value is bound to both placeholders: position 0 for the mod test and
      // position 1 for the del test.
      bindLong(0, since)
      bindLong(1, since)
    }

    public override fun toString(): String = "Deck.sq:getDecksChangedAfter"
  }

  /**
   * Deck-typed form of getMapped.
   */
  public fun get(id: Long): Query<Deck> = getMapped(id, ::Deck)

  /**
   * Uses the same 32-column mapping as the other mapped reads. GetByIdQuery yields no row when the
   * deck exists but has del or seedDel set.
   */
  public fun <T : Any> getMapped(id: Long, mapper: (
    id: Long,
    mod: Long,
    serverMod: Long,
    del: Long,
    lang: String,
    name: String,
    icon: String,
    lastRecalc: Long,
    newBatchMax: Long,
    newBatchSize: Long,
    newGraduateCount: Long,
    factorMon: Double,
    factorTue: Double,
    factorWed: Double,
    factorThu: Double,
    factorFri: Double,
    factorSat: Double,
    factorSun: Double,
    retention10: Double,
    retention35: Double,
    retention100: Double,
    retention350: Double,
    retention1000: Double,
    intervalFactor10: Double,
    intervalFactor35: Double,
    intervalFactor100: Double,
    intervalFactor350: Double,
    intervalFactor1000: Double,
    learningMaterialId: Long?,
    seedMod: Long,
    seedDel: Long,
    courseType: String
  ) -> T): Query<T> = GetByIdQuery(id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getDouble(11)!!,
      cursor.getDouble(12)!!,
      cursor.getDouble(13)!!,
      cursor.getDouble(14)!!,
      cursor.getDouble(15)!!,
      cursor.getDouble(16)!!,
      cursor.getDouble(17)!!,
      cursor.getDouble(18)!!,
      cursor.getDouble(19)!!,
      cursor.getDouble(20)!!,
      cursor.getDouble(21)!!,
      cursor.getDouble(22)!!,
      cursor.getDouble(23)!!,
      cursor.getDouble(24)!!,
      cursor.getDouble(25)!!,
      cursor.getDouble(26)!!,
      cursor.getDouble(27)!!,
      cursor.getLong(28),
      cursor.getLong(29)!!,
      cursor.getLong(30)!!,
      cursor.getString(31)!!
    )
  }

  /**
   * Holds the id so it is bound again on every run, including reruns after a deck change.
   */
  private inner class GetByIdQuery<out T : Any>(
    public val id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Listener): Unit =
        driver.addListener("deck", listener = listener)

    public override fun removeListener(listener: Listener): Unit =
        driver.removeListener("deck", listener = listener)

    /**
     * Because del = 0 and seedDel = 0 are part of the filter, a deck marked deleted looks the same
     * here as one that does not exist.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_997_848_110, """
    |SELECT deck.id, deck.mod, deck.serverMod, deck.del, deck.lang, deck.name, deck.icon, deck.lastRecalc, deck.newBatchMax, deck.newBatchSize, deck.newGraduateCount, deck.factorMon, deck.factorTue, deck.factorWed, deck.factorThu, deck.factorFri, deck.factorSat, deck.factorSun, deck.retention10, deck.retention35, deck.retention100, deck.retention350, deck.retention1000, deck.intervalFactor10, deck.intervalFactor35, deck.intervalFactor100, deck.intervalFactor350, deck.intervalFactor1000, deck.learningMaterialId, deck.seedMod, deck.seedDel, deck.courseType
    |FROM deck
    |WHERE id = ? AND del = 0 AND seedDel = 0
    """.trimMargin(), mapper, 1) {
      bindLong(0, id)
    }

    public override fun toString(): String = "Deck.sq:get"
  }
  /**
   * Deck-typed form of getByLearningMaterialIdIncludingDeletedMapped; a null argument looks up
   * decks with no learningMaterialId.
   */
  public fun getByLearningMaterialIdIncludingDeleted(learningMaterialId: Long?):
      Query<Deck> = getByLearningMaterialIdIncludingDeletedMapped(learningMaterialId,
      ::Deck)

  /**
   * Uses the same 32-column mapping as the other mapped reads, fed by ByLearningMaterialIdQuery.
   */
  public fun <T : Any> getByLearningMaterialIdIncludingDeletedMapped(learningMaterialId: Long?,
      mapper: (
    id: Long,
    mod: Long,
    serverMod: Long,
    del: Long,
    lang: String,
    name: String,
    icon: String,
    lastRecalc: Long,
    newBatchMax: Long,
    newBatchSize: Long,
    newGraduateCount: Long,
    factorMon: Double,
    factorTue: Double,
    factorWed: Double,
    factorThu: Double,
    factorFri: Double,
    factorSat: Double,
    factorSun: Double,
    retention10: Double,
    retention35: Double,
    retention100: Double,
    retention350: Double,
    retention1000: Double,
    intervalFactor10: Double,
    intervalFactor35: Double,
    intervalFactor100: Double,
    intervalFactor350: Double,
    intervalFactor1000: Double,
    learningMaterialId: Long?,
    seedMod: Long,
    seedDel: Long,
    courseType: String
  ) -> T): Query<T> = ByLearningMaterialIdQuery(learningMaterialId) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getDouble(11)!!,
      cursor.getDouble(12)!!,
      cursor.getDouble(13)!!,
      cursor.getDouble(14)!!,
      cursor.getDouble(15)!!,
      cursor.getDouble(16)!!,
      cursor.getDouble(17)!!,
      cursor.getDouble(18)!!,
      cursor.getDouble(19)!!,
      cursor.getDouble(20)!!,
      cursor.getDouble(21)!!,
      cursor.getDouble(22)!!,
      cursor.getDouble(23)!!,
      cursor.getDouble(24)!!,
      cursor.getDouble(25)!!,
      cursor.getDouble(26)!!,
      cursor.getDouble(27)!!,
      cursor.getLong(28),
      cursor.getLong(29)!!,
      cursor.getLong(30)!!,
      cursor.getString(31)!!
    )
  }

  /**
   * Keeps learningMaterialId so that each execution can choose the comparison operator from
   * whether it is null, and then bind the value.
   */
  private inner class ByLearningMaterialIdQuery<out T : Any>(
    public val learningMaterialId: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Listener): Unit =
        driver.addListener("deck", listener = listener)

    public override fun removeListener(listener: Listener): Unit =
        driver.removeListener("deck", listener = listener)

    /**
     * Filters only on seedDel = 0, so rows with del set are still returned. The operator is chosen
     * per call: for a null argument the text reads "learningMaterialId IS ?", which with a bound
     * NULL matches rows whose column is NULL. "= ?" with NULL would match nothing in SQL. Because
     * the SQL text changes with the argument, the identifier is null, so a cached statement for
     * the other variant is never reused.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT deck.id, deck.mod, deck.serverMod, deck.del, deck.lang, deck.name, deck.icon, deck.lastRecalc, deck.newBatchMax, deck.newBatchSize, deck.newGraduateCount, deck.factorMon, deck.factorTue, deck.factorWed, deck.factorThu, deck.factorFri, deck.factorSat, deck.factorSun, deck.retention10, deck.retention35, deck.retention100, deck.retention350, deck.retention1000, deck.intervalFactor10, deck.intervalFactor35, deck.intervalFactor100, deck.intervalFactor350, deck.intervalFactor1000, deck.learningMaterialId, deck.seedMod, deck.seedDel, deck.courseType FROM deck
    |WHERE seedDel = 0 AND learningMaterialId ${ if (learningMaterialId == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 1) {
      // bindLong takes a nullable Long here, so in the null case SQL NULL is bound to the IS
      // comparison.
      bindLong(0, learningMaterialId)
    }

    public override fun toString(): String =
        "Deck.sq:getByLearningMaterialIdIncludingDeleted"
  }
  /**
   * Returns a reduced row of id, name and learningMaterialId; see OverviewByLangQuery for how
   * showLearningMaterials selects rows.
   */
  public fun overviewByLang(
    lang: String,
    showLearningMaterials: Long,
  ): Query<OverviewByLang> = overviewByLangMapped(lang, showLearningMaterials,
      ::OverviewByLang)

  /**
   * Column 2 is read without !!, so a deck without a learning material reaches the mapper as null.
   */
  public fun <T : Any> overviewByLangMapped(
    lang: String,
    showLearningMaterials: Long,
    mapper: (
      id: Long,
      name: String,
      learningMaterialId: Long?,
    ) -> T,
  ): Query<T> = OverviewByLangQuery(lang, showLearningMaterials) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)
    )
  }

  /**
   * Runs the plain id lookup behind idsByLang; the listener pair keeps it subscribed to deck
   * changes.
   */
  private inner class IdsByLangQuery<out T : Any>(
    public val lang: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Listener): Unit =
        driver.addListener("deck", listener = listener)

    public override fun removeListener(listener: Listener): Unit =
        driver.removeListener("deck", listener = listener)

    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-910_062_279, """
    |SELECT id
    |FROM deck
    |WHERE lang = ? AND del = 0 AND seedDel = 0
    """.trimMargin(), mapper, 1) {
      // Position 0 is the only placeholder, matching the parameter count of 1 passed above.
      bindString(0, lang)
    }

    public override fun toString(): String = "Deck.sq:idsByLang"
  }
  private inner class IdsByLangExcludingLearningMaterialsQuery<out T : Any>(
    public val lang: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Listener): Unit =
        driver.addListener("deck", listener = listener)

    public override fun removeListener(listener: Listener): Unit =
        driver.removeListener("deck", listener = listener)

    /**
     * Uses the same filter as IdsByLangQuery plus learningMaterialId IS NULL, so decks tied to a
     * learning material are left out.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_013_622_928, """
    |SELECT id
    |FROM deck
    |WHERE lang = ? AND del = 0 AND seedDel = 0 AND learningMaterialId IS NULL
    """.trimMargin(), mapper, 1) {
      bindString(0, lang)
    }

    public override fun toString(): String = "Deck.sq:idsByLangExcludingLearningMaterials"
  }
  /**
   * Inserts a deck with default scheduling values. If the id already exists, it instead overwrites
   * only the descriptive and sync columns given as arguments.
   */
  public suspend fun upsert(
    id: Long?,
    mod: Long,
    serverMod: Long,
    lang: String,
    name: String,
    icon: String,
    learningMaterialId: Long?,
    seedMod: Long,
    seedDel: Long,
    courseType: String,
  ) {
    // On a fresh insert the row gets del = 0, lastRecalc = 0, newBatchMax 10, newBatchSize 3,
    // newGraduateCount 3, every weekday factor 0, and every retention and intervalFactor 1.0. On
    // an id conflict, DO UPDATE sets only mod, serverMod, lang, name, icon, learningMaterialId,
    // seedMod, seedDel and courseType. The existing row keeps its del, lastRecalc and all batch,
    // factor, retention and interval values. The update has no WHERE, so it writes whatever mod
    // the caller passes.
    driver.execute(-1_803_392_139, """INSERT INTO deck(
    |    id, mod, serverMod, del, lang, name, icon, lastRecalc,
    |    newBatchMax, newBatchSize, newGraduateCount,
    |    factorMon, factorTue, factorWed, factorThu, factorFri, factorSat, factorSun,
    |    retention10, retention35, retention100, retention350, retention1000,
    |    intervalFactor10, intervalFactor35, intervalFactor100, intervalFactor350, intervalFactor1000,
    |    learningMaterialId, seedMod, seedDel, courseType
    |)
    |VALUES (
    |    ?, ?, ?, 0, ?, ?, ?, 0,
    |    10, 3, 3,
    |    0, 0, 0, 0, 0, 0, 0,
    |    1.0, 1.0, 1.0, 1.0, 1.0,
    |    1.0, 1.0, 1.0, 1.0, 1.0, ?, ?, ?, ?
    |) ON CONFLICT(id) DO UPDATE SET
    |    mod = ?, serverMod = ?, lang = ?, name = ?, icon = ?,  learningMaterialId = ?, seedMod = ?, seedDel = ?, courseType = ?
    """.trimMargin(), 19) {
          // Positions 0 to 9 fill the VALUES placeholders in column order, skipping the columns
          // given as literals. The SQL uses plain positional placeholders, so the update values
          // are bound a second time below.
          bindLong(0, id)
          bindLong(1, mod)
          bindLong(2, serverMod)
          bindString(3, lang)
          bindString(4, name)
          bindString(5, icon)
          bindLong(6, learningMaterialId)
          bindLong(7, seedMod)
          bindLong(8, seedDel)
          bindString(9, courseType)
          // Positions 10 to 18 repeat mod through courseType for the SET clause, in the order the
          // SET list names them. The 10 insert values and 9 update values make up the 19
          // parameters declared above.
          bindLong(10, mod)
          bindLong(11, serverMod)
          bindString(12, lang)
          bindString(13, name)
          bindString(14, icon)
          bindLong(15, learningMaterialId)
          bindLong(16, seedMod)
          bindLong(17, seedDel)
          bindString(18, courseType)
        }.await()
    notifyQueries(-1_803_392_139) { emit ->
      emit("deck")
    }
  }

  /**
   * Inserts a new deck with batch settings and weekday factors chosen by the caller. serverMod is
   * written as -1, so getDecksToUpload picks up the row, and seedMod and seedDel are written as 0.
   */
  public suspend fun insertSeed(
    id: Long?,
    mod: Long,
    lang: String,
    name: String,
    icon: String,
    newBatchMax: Long,
    newBatchSize: Long,
    newGraduateCount: Long,
    factorMon: Double,
    factorTue: Double,
    factorWed: Double,
    factorThu: Double,
    factorFri: Double,
    factorSat: Double,
    factorSun: Double,
  ) {
    // learningMaterialId and courseType are not in the column list, so they take whatever the
    // table defines for them. Unlike upsert and insertOrUpdateIfNewer, this statement has no ON
    // CONFLICT clause.
    driver.execute(-1_997_853_923, """INSERT INTO deck(
    |    id, mod, serverMod, del, lang, name, icon, lastRecalc,
    |    newBatchMax, newBatchSize, newGraduateCount,
    |    factorMon, factorTue, factorWed, factorThu, factorFri, factorSat, factorSun,
    |    retention10, retention35, retention100, retention350, retention1000,
    |    intervalFactor10, intervalFactor35, intervalFactor100, intervalFactor350, intervalFactor1000, seedMod, seedDel
    |)
    |VALUES (
    |    ?, ?, -1, 0, ?, ?, ?, 0,
    |    ?, ?, ?,
    |    ?, ?, ?, ?, ?, ?, ?,
    |    1.0, 1.0, 1.0, 1.0, 1.0,
    |    1.0, 1.0, 1.0, 1.0, 1.0, 0, 0
    |)
    """.trimMargin(), 15) {
          // The 15 bindings follow the placeholder order: id, mod, lang, name and icon, then the
          // three batch values and the seven factors from Monday to Sunday.
          bindLong(0, id)
          bindLong(1, mod)
          bindString(2, lang)
          bindString(3, name)
          bindString(4, icon)
          bindLong(5, newBatchMax)
          bindLong(6, newBatchSize)
          bindLong(7, newGraduateCount)
          bindDouble(8, factorMon)
          bindDouble(9, factorTue)
          bindDouble(10, factorWed)
          bindDouble(11, factorThu)
          bindDouble(12, factorFri)
          bindDouble(13, factorSat)
          bindDouble(14, factorSun)
        }.await()
    notifyQueries(-1_997_853_923) { emit ->
      emit("deck")
    }
  }

  /**
   * Applies a full 32-column deck, inserting it when the id is new. Otherwise it overwrites the
   * whole row, but only when the WHERE rule on DO UPDATE judges the incoming data newer.
   */
  public suspend fun insertOrUpdateIfNewer(
    id: Long,
    mod: Long,
    serverMod: Long,
    del: Long,
    lang: String,
    name: String,
    icon: String,
    lastRecalc: Long,
    newBatchMax: Long,
    newBatchSize: Long,
    newGraduateCount: Long,
    factorMon: Double,
    factorTue: Double,
    factorWed: Double,
    factorThu: Double,
    factorFri: Double,
    factorSat: Double,
    factorSun: Double,
    retention10: Double,
    retention35: Double,
    retention100: Double,
    retention350: Double,
    retention1000: Double,
    intervalFactor10: Double,
    intervalFactor35: Double,
    intervalFactor100: Double,
    intervalFactor350: Double,
    intervalFactor1000: Double,
    learningMaterialId: Long?,
    seedMod: Long,
    seedDel: Long,
    courseType: String,
  ) {
    // The statement runs inside a transaction, and notifyQueries is called after the block
    // returns.
    transaction {
      // In the DO UPDATE clause, bare mod and del refer to the stored row, and the placeholders
      // hold the incoming values. The row is overwritten when the incoming mod is greater than the
      // stored mod, or when the incoming del is greater than both the stored del and the stored
      // mod. Take a stored row with mod 100 and del 0. Incoming mod 120 updates it. Incoming mod
      // 90 with del 150 updates it, since 150 > 0 and 150 > 100. Incoming mod 90 or mod 100 with
      // del 0 leaves it unchanged.
      driver.execute(-1_684_795_356, """INSERT INTO deck(
    |    id, mod, serverMod, del, lang, name, icon, lastRecalc,
    |    newBatchMax, newBatchSize, newGraduateCount,
    |    factorMon, factorTue, factorWed, factorThu, factorFri, factorSat, factorSun,
    |    retention10, retention35, retention100, retention350, retention1000,
    |    intervalFactor10, intervalFactor35, intervalFactor100, intervalFactor350, intervalFactor1000, learningMaterialId,
    |    seedMod, seedDel, courseType
    |)
    |VALUES (
    |    ?, ?, ?, ?, ?, ?, ?, ?,
    |    ?, ?, ?,
    |    ?, ?, ?, ?, ?, ?, ?,
    |    ?, ?, ?, ?, ?,
    |    ?, ?, ?, ?, ?,
    |    ?, ?, ?, ?
    |) ON CONFLICT(id) DO UPDATE SET
    |    mod = ?, serverMod = ?, del = ?, lang = ?, name = ?, icon = ?, lastRecalc = ?,
    |    newBatchMax = ?, newBatchSize = ?, newGraduateCount = ?,
    |    factorMon = ?, factorTue = ?, factorWed = ?, factorThu = ?, factorFri = ?, factorSat = ?, factorSun = ?,
    |    retention10 = ?, retention35 = ?, retention100 = ?, retention350 = ?, retention1000 = ?,
    |    intervalFactor10 = ?, intervalFactor35 = ?, intervalFactor100 = ?, intervalFactor350 = ?, intervalFactor1000 = ?,
    |    learningMaterialId = ?, seedMod = ?, seedDel = ?, courseType = ?
    |WHERE ? > mod OR (? > del AND ? > mod)
    """.trimMargin(), 66) {
            // Positions 0 to 31 supply the VALUES list in the column order of the INSERT.
            bindLong(0, id)
            bindLong(1, mod)
            bindLong(2, serverMod)
            bindLong(3, del)
            bindString(4, lang)
            bindString(5, name)
            bindString(6, icon)
            bindLong(7, lastRecalc)
            bindLong(8, newBatchMax)
            bindLong(9, newBatchSize)
            bindLong(10, newGraduateCount)
            bindDouble(11, factorMon)
            bindDouble(12, factorTue)
            bindDouble(13, factorWed)
            bindDouble(14, factorThu)
            bindDouble(15, factorFri)
            bindDouble(16, factorSat)
            bindDouble(17, factorSun)
            bindDouble(18, retention10)
            bindDouble(19, retention35)
            bindDouble(20, retention100)
            bindDouble(21, retention350)
            bindDouble(22, retention1000)
            bindDouble(23, intervalFactor10)
            bindDouble(24, intervalFactor35)
            bindDouble(25, intervalFactor100)
            bindDouble(26, intervalFactor350)
            bindDouble(27, intervalFactor1000)
            bindLong(28, learningMaterialId)
            bindLong(29, seedMod)
            bindLong(30, seedDel)
            bindString(31, courseType)
            // DO UPDATE SET
            bindLong(32, mod)
            // Positions 32 to 62 repeat every column except id for the SET list. Positional
            // placeholders cannot be shared between clauses, hence the second copy.
            bindLong(33, serverMod)
            bindLong(34, del)
            bindString(35, lang )
            bindString(36, name )
            bindString(37, icon )
            bindLong(38, lastRecalc )
            bindLong(39, newBatchMax )
            bindLong(40, newBatchSize )
            bindLong(41, newGraduateCount )
            bindDouble(42, factorMon)
            bindDouble(43, factorTue)
            bindDouble(44, factorWed)
            bindDouble(45, factorThu)
            bindDouble(46, factorFri)
            bindDouble(47, factorSat)
            bindDouble(48, factorSun)
            bindDouble(49, retention10)
            bindDouble(50, retention35)
            bindDouble(51, retention100)
            bindDouble(52, retention350)
            bindDouble(53, retention1000)
            bindDouble(54, intervalFactor10)
            bindDouble(55, intervalFactor35)
            bindDouble(56, intervalFactor100)
            bindDouble(57, intervalFactor350)
            bindDouble(58, intervalFactor1000)
            bindLong(59, learningMaterialId)
            bindLong(60, seedMod)
            bindLong(61, seedDel)
            bindString(62, courseType)
            // WHERE
            bindLong(63, mod)
            // Position 63 holds the incoming mod for the first test. Positions 64 and 65 both
            // carry the incoming del: the first is compared with the stored del and the second
            // with the stored mod, for 66 parameters in all.
            bindLong(64, del)
            bindLong(65, del)
          }.await()
    }
    // Emits deck once, after the transaction block has finished.
    notifyQueries(-2_120_186_573) { emit ->
      emit("deck")
    }
  }

  /**
   * Records a new mod value and clears del, so a soft-deleted deck becomes live again. It also
   * sets serverMod to -1, so getDecksToUpload includes the deck.
   */
  public suspend fun updateMod(mod: Long, id: Long) {
    driver.execute(
      identifier = -1_024_565_567,
      sql = """
      |UPDATE deck
      |SET mod = ?, del = 0, serverMod = -1
      |WHERE id = ?
      """.trimMargin(),
      parameters = 2,
      binders = {
        bindLong(0, mod)
        bindLong(1, id)
      }
    ).await()
    notifyQueries(-1_024_565_567) { emit ->
      emit("deck")
    }
  }

  /**
   * Writes the given del value and marks the deck for upload through serverMod = -1; mod is left
   * unchanged. A nonzero del hides the row from the reads that require del = 0, while 0 shows it
   * again.
   */
  public suspend fun setDeleted(del: Long, id: Long) {
    driver.execute(
      identifier = -241_595_782,
      sql = """
      |UPDATE deck
      |SET del = ?, serverMod = -1
      |WHERE id = ?
      """.trimMargin(),
      parameters = 2,
      binders = {
        bindLong(0, del)
        bindLong(1, id)
      }
    ).await()
    notifyQueries(-241_595_782) { emit ->
      emit("deck")
    }
  }

  /**
   * Stores lastRecalc together with a new mod and sets serverMod to -1, so the recalculation is
   * queued for upload like any other local edit.
   */
  public suspend fun updateLastRecalc(
    lastRecalc: Long,
    mod: Long,
    id: Long,
  ) {
    driver.execute(
      identifier = -366_101_828,
      sql = """
      |UPDATE deck
      |SET lastRecalc = ?, mod = ?, serverMod = -1
      |WHERE id = ?
      """.trimMargin(),
      parameters = 3,
      binders = {
        bindLong(0, lastRecalc)
        bindLong(1, mod)
        bindLong(2, id)
      }
    ).await()
    notifyQueries(-366_101_828) { emit ->
      emit("deck")
    }
  }

  /**
   * REPLACE in SQLite deletes any row that conflicts on a unique key and inserts the new one, so
   * every column comes from the given Deck and nothing of the old row is kept. No serverMod value
   * is forced; the Deck's own value is written.
   */
  public suspend fun replace(deck: Deck) {
    driver.execute(
      identifier = 13_682_480,
      sql = """
      |REPLACE INTO deck (id, mod, serverMod, del, lang, name, icon, lastRecalc, newBatchMax, newBatchSize, newGraduateCount, factorMon, factorTue, factorWed, factorThu, factorFri, factorSat, factorSun, retention10, retention35, retention100, retention350, retention1000, intervalFactor10, intervalFactor35, intervalFactor100, intervalFactor350, intervalFactor1000, learningMaterialId, seedMod, seedDel, courseType)
      |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
      """.trimMargin(),
      parameters = 32,
      binders = {
        bindLong(0, deck.id)
        bindLong(1, deck.mod)
        bindLong(2, deck.serverMod)
        bindLong(3, deck.del)
        bindString(4, deck.lang)
        bindString(5, deck.name)
        bindString(6, deck.icon)
        bindLong(7, deck.lastRecalc)
        bindLong(8, deck.newBatchMax)
        bindLong(9, deck.newBatchSize)
        bindLong(10, deck.newGraduateCount)
        bindDouble(11, deck.factorMon)
        bindDouble(12, deck.factorTue)
        bindDouble(13, deck.factorWed)
        bindDouble(14, deck.factorThu)
        bindDouble(15, deck.factorFri)
        bindDouble(16, deck.factorSat)
        bindDouble(17, deck.factorSun)
        bindDouble(18, deck.retention10)
        bindDouble(19, deck.retention35)
        bindDouble(20, deck.retention100)
        bindDouble(21, deck.retention350)
        bindDouble(22, deck.retention1000)
        bindDouble(23, deck.intervalFactor10)
        bindDouble(24, deck.intervalFactor35)
        bindDouble(25, deck.intervalFactor100)
        bindDouble(26, deck.intervalFactor350)
        bindDouble(27, deck.intervalFactor1000)
        bindLong(28, deck.learningMaterialId)
        bindLong(29, deck.seedMod)
        bindLong(30, deck.seedDel)
        bindString(31, deck.courseType)
      }
    ).await()
    notifyQueries(13_682_480) { emit ->
      emit("deck")
    }
  }

  /**
   * Removes the row outright rather than marking it, and only when it is live: a deck with del or
   * seedDel set stays in place. No serverMod mark is left behind, because the whole row is gone.
   */
  public suspend fun deleteById(id: Long) {
    driver.execute(
      identifier = 2_078_565_512,
      sql = """
      |DELETE
      |FROM deck
      |WHERE id = ? AND del = 0 AND seedDel = 0
      """.trimMargin(),
      parameters = 1,
      binders = { bindLong(0, id) }
    ).await()
    notifyQueries(2_078_565_512) { emit ->
      emit("deck")
    }
  }

  /**
   * Soft-deletes or restores every deck tied to one learning material at once, marking each with
   * serverMod = -1 for upload. A null argument switches the text to IS, so the decks with no
   * learning material are the ones updated. Because the SQL text varies with that choice, execute
   * is given a null identifier.
   */
  public suspend fun setDeletedByLearningMaterial(del: Long, learningMaterialId: Long?) {
    driver.execute(
      identifier = null,
      sql = """
      |UPDATE deck
      |SET del = ?, serverMod = -1
      |WHERE learningMaterialId ${ if (learningMaterialId == null) "IS" else "=" } ?
      """.trimMargin(),
      parameters = 2,
      binders = {
        bindLong(0, del)
        bindLong(1, learningMaterialId)
      }
    ).await()
    notifyQueries(1_762_172_138) { emit ->
      emit("deck")
    }
  }

  /**
   * Backs lastCreatedIdForLang; ORDER BY id DESC with LIMIT 1 keeps only the largest live id for
   * the language.
   */
  private inner class LastCreatedIdForLangQuery<out T : Any>(
    public val lang: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Listener): Unit =
        driver.addListener("deck", listener = listener)

    public override fun removeListener(listener: Listener): Unit =
        driver.removeListener("deck", listener = listener)

    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_289_448_850, """
    |SELECT id
    |FROM deck
    |WHERE lang = ? AND del = 0 AND seedDel = 0
    |ORDER BY id DESC
    |LIMIT 1
    """.trimMargin(), mapper, 1) {
      bindString(0, lang)
    }

    public override fun toString(): String = "Deck.sq:lastCreatedIdForLang"
  }
  /**
   * Keeps both arguments so each execution binds lang once and showLearningMaterials three times.
   */
  private inner class OverviewByLangQuery<out T : Any>(
    public val lang: String,
    public val showLearningMaterials: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Listener): Unit =
        driver.addListener("deck", listener = listener)

    public override fun removeListener(listener: Listener): Unit =
        driver.removeListener("deck", listener = listener)

    /**
     * With showLearningMaterials = 1, the first and third branches together admit every live deck
     * in the language. With 0, only decks without a learning material pass. Any other value, such
     * as 2, matches no branch and returns no rows. The ORDER BY sorts descending on an expression
     * that is 0 or 1, so decks with a learning material come first; order within each group is not
     * specified.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-449_752_638, """
    |SELECT id, name, learningMaterialId
    |FROM deck
    |WHERE lang = ?
    |AND del = 0
    |AND seedDel = 0
    |AND (
    |    (? = 1 AND learningMaterialId IS NOT NULL)
    |    OR
    |    (? = 0 AND learningMaterialId IS NULL)
    |    OR
    |    (? = 1 AND learningMaterialId IS NULL)
    |)
    |ORDER BY (learningMaterialId IS NOT NULL) DESC
    """.trimMargin(), mapper, 4) {
      // lang goes to position 0, and the same showLearningMaterials value goes to the three branch
      // placeholders at positions 1 to 3, for the 4 parameters declared.
      bindString(0, lang)
      bindLong(1, showLearningMaterials)
      bindLong(2, showLearningMaterials)
      bindLong(3, showLearningMaterials)
    }

    public override fun toString(): String = "Deck.sq:overviewByLang"
  }
}

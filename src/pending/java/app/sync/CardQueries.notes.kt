// The body of the first commit's CardQueries.kt ("card.sq"). It describes another schema, with a
// notes table, card.notes_id and snake_case columns (deck_id, lesson_id, primary_field), that the
// app's database (AppDatabaseImpl.Schema) does not have, so it cannot stand in CardQueries. It waits
// here, its class named NotesCardQueries so that it does not clash with CardQueries.
package app.sync

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Wraps the card table for a SqlDelight driver. Read methods return Query objects that run their
 * SQL each time they are executed. Write methods run their statement at once and then call
 * notifyQueries with "card", so any live query listening on that table re-runs. Queries without
 * parameters use the library's Query factory with a fixed SQL string; queries with parameters are
 * private inner Query subclasses that bind their arguments in execute and listen on both card and
 * notes. The full-row reads share one 28-column cursor layout, in the same order insertCard binds,
 * and each keeps a card only when it has no notes_id or its notes row exists.
 */
public class NotesCardQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Reads the first column of at most one row, which is id in the column order insertCard binds.
   * On an empty table no row comes back, so callers learn existence from whether a row exists at
   * all, for example executeAsOneOrNull returning null.
   */
  public fun existsCard(): Query<kotlin.Long> = Query(1_573_647_332, arrayOf("card"), driver,
      "card.sq", "existsCard", """
  |SELECT *
  |FROM card
  |LIMIT 1
  """.trimMargin()) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * count(*) yields exactly one row even on an empty table, where the value is 0, so the non-null
   * assertion cannot fail.
   */
  public fun countAll(): Query<kotlin.Long> = Query(1_001_457_113, arrayOf("card"), driver,
      "card.sq", "countAll", "SELECT count(*) FROM card") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * In SQLite, last_insert_rowid() is tracked per connection. The value only reflects insertCard
   * when it runs on the same connection straight after it, for example inside one transaction.
   */
  public fun lastInsertRowId(): Query<kotlin.Long> = Query(-1_407_611_872, arrayOf("card"),
      driver, "card.sq", "lastInsertRowId", "SELECT last_insert_rowid()") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * lesson_id is read without an assertion, so a NULL lesson reaches the mapper as null. A NULL id
   * or deck_id throws. There is no notes join here, so cards whose notes row is missing are
   * included.
   */
  public fun <T : kotlin.Any> getCardLinks(
    mapper: (
      id: kotlin.Long,
      lessonId: kotlin.Long?,
      deckId: kotlin.Long,
    ) -> T,
  ): Query<T> = Query(826_170_305, arrayOf("card"), driver, "card.sq", "getCardLinks",
      "SELECT id, lesson_id, deck_id FROM card") { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1),
      cursor.getLong(2)!!
    )
  }

  /**
   * Builds a CardLink from each row, passing id, lessonId and deckId positionally in that order.
   */
  public fun getCardLinks(): Query<CardLink> = getCardLinks { id, lessonId, deckId ->
    CardLink(
      id,
      lessonId,
      deckId
    )
  }

  /**
   * The column order here differs from the full-row layout: index 1 is deck_id, index 2 is
   * interval read as a Double, and index 5 is the nullable lesson_id. With no WHERE clause, every
   * card row is returned, including suspended rows and rows with del set.
   */
  public fun <T : kotlin.Any> getStudyRows(
    mapper: (
      id: kotlin.Long,
      deckId: kotlin.Long,
      interval: kotlin.Double,
      primaryField: String,
      secondaryField: String,
      lessonId: kotlin.Long?,
      due: kotlin.Long,
      pos: kotlin.Long,
    ) -> T,
  ): Query<T> = Query(-524_993_218, arrayOf("card"), driver, "card.sq", "getStudyRows", """
  |SELECT id, deck_id, interval, primary_field, secondary_field, lesson_id, due, pos
  |FROM card
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getDouble(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5),
      cursor.getLong(6)!!,
      cursor.getLong(7)!!
    )
  }

  /**
   * VALUES has no column list, so the 28 binds must match the table's column count and order
   * exactly. A column added to the table or to Card needs both this SQL and the binds changed
   * together.
   */
  public fun insertCard(card: Card): QueryResult<kotlin.Long> {
    // The parameter count of 28 must equal the number of placeholders. The same identifier is
    // passed to notifyQueries below.
    val _statement = driver.execute(1_264_803_760, """
        |INSERT INTO card
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 28) {
      bindLong(0, card.id)
      bindLong(1, card.mod)
      bindLong(2, card.serverMod)
      bindLong(3, card.del)
      bindLong(4, card.deckId)
      bindLong(5, card.cardTypeId)
      bindLong(6, card.created)
      bindString(7, card.primaryField)
      bindString(8, card.secondaryField)
      bindString(9, card.fields)
      bindString(10, card.words)
      bindLong(11, card.due)
      bindLong(12, card.balancedDue)
      // interval and factor are the only REAL binds; every other column here is an integer or
      // text.
      bindDouble(13, card.interval)
      bindDouble(14, card.factor)
      bindLong(15, card.lastReview)
      bindLong(16, card.reviewCount)
      bindLong(17, card.passCount)
      bindLong(18, card.failCount)
      bindLong(19, card.lapseCount)
      bindLong(20, card.pos)
      // Index 21 is the one column that the full-row reads map back as nullable.
      bindLong(21, card.lessonId)
      bindLong(22, card.seedMod)
      bindString(23, card.notes)
      bindLong(24, card.seedDel)
      bindLong(25, card.suspended)
      bindLong(26, card.isSample)
      bindLong(27, card.replacementCardId)
    }
    // Runs after the statement, so listeners on "card", including the joined reads that also
    // registered on notes, are told to re-run. Inside a transaction, TransacterImpl holds these
    // notifications until commit.
    notifyQueries(1_264_803_760) { emit ->
      emit("card")
    }
    return _statement
  }

  /**
   * Binds follow placeholder order (due, mod, id), which is also the parameter order. An id that
   * matches no row changes nothing, but listeners are still notified.
   */
  public fun updateDue(
    due: kotlin.Long,
    mod: kotlin.Long,
    id: kotlin.Long,
  ): QueryResult<kotlin.Long> {
    val _statement = driver.execute(-90_127_554,
        "UPDATE card SET due = ?, mod = ? WHERE id = ?", 3) {
      bindLong(0, due)
      bindLong(1, mod)
      bindLong(2, id)
    }
    notifyQueries(-90_127_554) { emit ->
      emit("card")
    }
    return _statement
  }

  /**
   * getDue and getDueFiltered only return rows where suspended equals 0, so any nonzero value
   * hides the card from both.
   */
  public fun setSuspended(
    suspended: kotlin.Long,
    mod: kotlin.Long,
    id: kotlin.Long,
  ): QueryResult<kotlin.Long> {
    val _statement = driver.execute(437_551_092,
        "UPDATE card SET suspended = ?, mod = ? WHERE id = ?", 3) {
      bindLong(0, suspended)
      bindLong(1, mod)
      bindLong(2, id)
    }
    notifyQueries(437_551_092) { emit ->
      emit("card")
    }
    return _statement
  }

  /**
   * Changing deck_id moves the card out of the old deck's getInDeck and getDue results and into
   * those for deckId when they re-run after the notification.
   */
  public fun moveToDeck(
    deckId: kotlin.Long,
    mod: kotlin.Long,
    id: kotlin.Long,
  ): QueryResult<kotlin.Long> {
    val _statement = driver.execute(2_006_714_385,
        "UPDATE card SET deck_id = ?, mod = ? WHERE id = ?", 3) {
      bindLong(0, deckId)
      bindLong(1, mod)
      bindLong(2, id)
    }
    notifyQueries(2_006_714_385) { emit ->
      emit("card")
    }
    return _statement
  }

  /**
   * Removes the row outright, whereas markDeleted keeps the row and sets del to 1.
   */
  public fun deleteById(id: kotlin.Long): QueryResult<kotlin.Long> {
    val _statement = driver.execute(-1_875_321_640, "DELETE FROM card WHERE id = ?", 1) {
      bindLong(0, id)
    }
    notifyQueries(-1_875_321_640) { emit ->
      emit("card")
    }
    return _statement
  }

  /**
   * Removes every card with this deck_id in one statement. A deck with no cards deletes nothing,
   * but listeners are still notified.
   */
  public fun deleteInDeck(deckId: kotlin.Long): QueryResult<kotlin.Long> {
    val _statement = driver.execute(312_889_471, "DELETE FROM card WHERE deck_id = ?", 1) {
      bindLong(0, deckId)
    }
    notifyQueries(312_889_471) { emit ->
      emit("card")
    }
    return _statement
  }

  /**
   * Only del changes; mod is left as it was. None of the reads in this class filter on del, so a
   * marked card still appears in getAll, getInDeck, getDue and getById.
   */
  public fun markDeleted(id: kotlin.Long): QueryResult<kotlin.Long> {
    val _statement = driver.execute(-663_042_117, "UPDATE card SET del = 1 WHERE id = ?", 1) {
      bindLong(0, id)
    }
    notifyQueries(-663_042_117) { emit ->
      emit("card")
    }
    return _statement
  }

  /**
   * Returns no row both for an unknown id and for a card whose notes_id points to a notes row that
   * no longer exists. Index 21 (lessonId) is the only column read without a non-null assertion; a
   * NULL in any other column throws.
   */
  public fun <T : kotlin.Any> getById(
    id: kotlin.Long,
    mapper: (
      id: kotlin.Long,
      mod: kotlin.Long,
      serverMod: kotlin.Long,
      del: kotlin.Long,
      deckId: kotlin.Long,
      cardTypeId: kotlin.Long,
      created: kotlin.Long,
      primaryField: String,
      secondaryField: String,
      fields: String,
      words: String,
      due: kotlin.Long,
      balancedDue: kotlin.Long,
      interval: kotlin.Double,
      factor: kotlin.Double,
      lastReview: kotlin.Long,
      reviewCount: kotlin.Long,
      passCount: kotlin.Long,
      failCount: kotlin.Long,
      lapseCount: kotlin.Long,
      pos: kotlin.Long,
      lessonId: kotlin.Long?,
      seedMod: kotlin.Long,
      notes: String,
      seedDel: kotlin.Long,
      suspended: kotlin.Long,
      isSample: kotlin.Long,
      replacementCardId: kotlin.Long,
    ) -> T,
  ): Query<T> = GetByIdQuery(id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getDouble(13)!!,
      cursor.getDouble(14)!!,
      cursor.getLong(15)!!,
      cursor.getLong(16)!!,
      cursor.getLong(17)!!,
      cursor.getLong(18)!!,
      cursor.getLong(19)!!,
      cursor.getLong(20)!!,
      cursor.getLong(21),
      cursor.getLong(22)!!,
      cursor.getString(23)!!,
      cursor.getLong(24)!!,
      cursor.getLong(25)!!,
      cursor.getLong(26)!!,
      cursor.getLong(27)!!,
    )
  }

  /**
   * The SQL has no ORDER BY, so rows come back in whatever order SQLite produces.
   */
  public fun <T : kotlin.Any> getInDeck(
    deckId: kotlin.Long,
    mapper: (
      id: kotlin.Long,
      mod: kotlin.Long,
      serverMod: kotlin.Long,
      del: kotlin.Long,
      deckId: kotlin.Long,
      cardTypeId: kotlin.Long,
      created: kotlin.Long,
      primaryField: String,
      secondaryField: String,
      fields: String,
      words: String,
      due: kotlin.Long,
      balancedDue: kotlin.Long,
      interval: kotlin.Double,
      factor: kotlin.Double,
      lastReview: kotlin.Long,
      reviewCount: kotlin.Long,
      passCount: kotlin.Long,
      failCount: kotlin.Long,
      lapseCount: kotlin.Long,
      pos: kotlin.Long,
      lessonId: kotlin.Long?,
      seedMod: kotlin.Long,
      notes: String,
      seedDel: kotlin.Long,
      suspended: kotlin.Long,
      isSample: kotlin.Long,
      replacementCardId: kotlin.Long,
    ) -> T,
  ): Query<T> = GetInDeckQuery(deckId) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getDouble(13)!!,
      cursor.getDouble(14)!!,
      cursor.getLong(15)!!,
      cursor.getLong(16)!!,
      cursor.getLong(17)!!,
      cursor.getLong(18)!!,
      cursor.getLong(19)!!,
      cursor.getLong(20)!!,
      cursor.getLong(21),
      cursor.getLong(22)!!,
      cursor.getString(23)!!,
      cursor.getLong(24)!!,
      cursor.getLong(25)!!,
      cursor.getLong(26)!!,
      cursor.getLong(27)!!,
    )
  }

  /**
   * The table list arrayOf("card", "notes") makes this query re-run after changes to either table.
   * For example, a card with notes_id 7 and no notes row 7 gets NULL for notes.id in the LEFT
   * JOIN, fails both halves of the WHERE clause, and is dropped.
   */
  public fun <T : kotlin.Any> getAll(
    mapper: (
      id: kotlin.Long,
      mod: kotlin.Long,
      serverMod: kotlin.Long,
      del: kotlin.Long,
      deckId: kotlin.Long,
      cardTypeId: kotlin.Long,
      created: kotlin.Long,
      primaryField: String,
      secondaryField: String,
      fields: String,
      words: String,
      due: kotlin.Long,
      balancedDue: kotlin.Long,
      interval: kotlin.Double,
      factor: kotlin.Double,
      lastReview: kotlin.Long,
      reviewCount: kotlin.Long,
      passCount: kotlin.Long,
      failCount: kotlin.Long,
      lapseCount: kotlin.Long,
      pos: kotlin.Long,
      lessonId: kotlin.Long?,
      seedMod: kotlin.Long,
      notes: String,
      seedDel: kotlin.Long,
      suspended: kotlin.Long,
      isSample: kotlin.Long,
      replacementCardId: kotlin.Long,
    ) -> T,
  ): Query<T> = Query(1_669_629_968, arrayOf("card", "notes"), driver, "card.sq", "getAll", """
  |SELECT card.* FROM card
  |LEFT JOIN notes ON notes.id = card.notes_id
  |WHERE notes.id IS NOT NULL OR card.notes_id IS NULL
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getDouble(13)!!,
      cursor.getDouble(14)!!,
      cursor.getLong(15)!!,
      cursor.getLong(16)!!,
      cursor.getLong(17)!!,
      cursor.getLong(18)!!,
      cursor.getLong(19)!!,
      cursor.getLong(20)!!,
      cursor.getLong(21),
      cursor.getLong(22)!!,
      cursor.getString(23)!!,
      cursor.getLong(24)!!,
      cursor.getLong(25)!!,
      cursor.getLong(26)!!,
      cursor.getLong(27)!!,
    )
  }

  /**
   * The window is strict at both ends. With now = 1000, due 999 is returned, while due 1000 and
   * due 0 are not; a negative due is also excluded.
   */
  public fun <T : kotlin.Any> getDue(
    _deck_id: kotlin.Long,
    now: kotlin.Long,
    mapper: (
      id: kotlin.Long,
      mod: kotlin.Long,
      serverMod: kotlin.Long,
      del: kotlin.Long,
      deckId: kotlin.Long,
      cardTypeId: kotlin.Long,
      created: kotlin.Long,
      primaryField: String,
      secondaryField: String,
      fields: String,
      words: String,
      due: kotlin.Long,
      balancedDue: kotlin.Long,
      interval: kotlin.Double,
      factor: kotlin.Double,
      lastReview: kotlin.Long,
      reviewCount: kotlin.Long,
      passCount: kotlin.Long,
      failCount: kotlin.Long,
      lapseCount: kotlin.Long,
      pos: kotlin.Long,
      lessonId: kotlin.Long?,
      seedMod: kotlin.Long,
      notes: String,
      seedDel: kotlin.Long,
      suspended: kotlin.Long,
      isSample: kotlin.Long,
      replacementCardId: kotlin.Long,
    ) -> T,
  ): Query<T> = GetDueQuery(_deck_id, now) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getDouble(13)!!,
      cursor.getDouble(14)!!,
      cursor.getLong(15)!!,
      cursor.getLong(16)!!,
      cursor.getLong(17)!!,
      cursor.getLong(18)!!,
      cursor.getLong(19)!!,
      cursor.getLong(20)!!,
      cursor.getLong(21),
      cursor.getLong(22)!!,
      cursor.getString(23)!!,
      cursor.getLong(24)!!,
      cursor.getLong(25)!!,
      cursor.getLong(26)!!,
      cursor.getLong(27)!!,
    )
  }

  /**
   * _fields is matched as a substring of notes.fields. Cards with no notes row have NULL
   * notes.fields, which never matches, so they are excluded even though the shared WHERE clause
   * admits them. An empty _fields matches any non-null notes.fields.
   */
  public fun <T : kotlin.Any> getDueFiltered(
    _deck_id: kotlin.Long,
    _fields: String,
    now: kotlin.Long,
    mapper: (
      id: kotlin.Long,
      mod: kotlin.Long,
      serverMod: kotlin.Long,
      del: kotlin.Long,
      deckId: kotlin.Long,
      cardTypeId: kotlin.Long,
      created: kotlin.Long,
      primaryField: String,
      secondaryField: String,
      fields: String,
      words: String,
      due: kotlin.Long,
      balancedDue: kotlin.Long,
      interval: kotlin.Double,
      factor: kotlin.Double,
      lastReview: kotlin.Long,
      reviewCount: kotlin.Long,
      passCount: kotlin.Long,
      failCount: kotlin.Long,
      lapseCount: kotlin.Long,
      pos: kotlin.Long,
      lessonId: kotlin.Long?,
      seedMod: kotlin.Long,
      notes: String,
      seedDel: kotlin.Long,
      suspended: kotlin.Long,
      isSample: kotlin.Long,
      replacementCardId: kotlin.Long,
    ) -> T,
  ): Query<T> = GetDueFilteredQuery(_deck_id, _fields, now) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getDouble(13)!!,
      cursor.getDouble(14)!!,
      cursor.getLong(15)!!,
      cursor.getLong(16)!!,
      cursor.getLong(17)!!,
      cursor.getLong(18)!!,
      cursor.getLong(19)!!,
      cursor.getLong(20)!!,
      cursor.getLong(21),
      cursor.getLong(22)!!,
      cursor.getString(23)!!,
      cursor.getLong(24)!!,
      cursor.getLong(25)!!,
      cursor.getLong(26)!!,
      cursor.getLong(27)!!,
    )
  }

  /**
   * Keeps id as a field so that execute binds it again on every run, including re-runs triggered
   * by notifications.
   */
  private inner class GetByIdQuery<out T : kotlin.Any>(
    public val id: kotlin.Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers on both tables because the result depends on the join. The writes in this class
     * only emit "card".
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("card", "notes", listener = listener)
    }

    /**
     * Must name the same tables as addListener, or the listener would stay registered on one of
     * them.
     */
    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("card", "notes", listener = listener)
    }

    /**
     * The mapper here is the library's cursor-walking function, not the row mapper given to the
     * constructor. parameters = 1 matches the single placeholder.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(identifier = 1_669_629_967, sql =
        """
    |SELECT card.* FROM card
    |LEFT JOIN notes ON notes.id = card.notes_id
    |WHERE (notes.id IS NOT NULL OR card.notes_id IS NULL) AND card.id=?
    """.trimMargin(), mapper = mapper, parameters = 1) {
      bindLong(0, id)
    }

    override fun toString(): String = "card.sq:getById"
  }

  private inner class GetInDeckQuery<out T : kotlin.Any>(
    public val deckId: kotlin.Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Same two-table registration as GetByIdQuery, for the same reason.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("card", "notes", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("card", "notes", listener = listener)
    }

    /**
     * deck_id is unqualified here, unlike card.deck_id in the due queries.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(identifier = 187_860_229, sql =
        """
    |SELECT card.* FROM card
    |LEFT JOIN notes ON notes.id = card.notes_id
    |WHERE (notes.id IS NOT NULL OR card.notes_id IS NULL) AND deck_id=?
    """.trimMargin(), mapper = mapper, parameters = 1) {
      bindLong(0, deckId)
    }

    override fun toString(): String = "card.sq:getInDeck"
  }

  /**
   * The fields are named deck_id and now, while getDue's arguments are named _deck_id and now.
   */
  private inner class GetDueQuery<out T : kotlin.Any>(
    public val deck_id: kotlin.Long,
    public val now: kotlin.Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("card", "notes", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("card", "notes", listener = listener)
    }

    /**
     * Rows with equal interval come back in no defined order, so which of them survive at the
     * 5000-row boundary can differ between runs.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(identifier = 1_469_167_477, sql =
        """
    |SELECT card.* FROM card
    |LEFT JOIN notes ON notes.id = card.notes_id
    |WHERE (notes.id IS NOT NULL OR card.notes_id IS NULL) AND card.deck_id=? AND due < ? AND due > 0 AND suspended = 0 ORDER BY interval LIMIT 5000
    """.trimMargin(), mapper = mapper, parameters = 2) {
      // Bind order matches placeholder order: deck first, then the upper due bound.
      bindLong(0, deck_id)
      bindLong(1, now)
    }

    override fun toString(): String = "card.sq:getDue"
  }

  /**
   * Same due window as GetDueQuery, and rows are ordered by interval ascending. The 5000 cap
   * therefore keeps the shortest intervals and drops the longest.
   */
  private inner class GetDueFilteredQuery<out T : kotlin.Any>(
    public val deck_id: kotlin.Long,
    public val fields: String,
    public val now: kotlin.Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens on notes as well as card, which matters more here because notes.fields drives the
     * filter.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("card", "notes", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("card", "notes", listener = listener)
    }

    /**
     * parameters = 3 matches the placeholders: deck_id, then the fields pattern, then now.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(identifier = 1_564_421_884, sql =
        """
    |SELECT card.* FROM card
    |LEFT JOIN notes ON notes.id = card.notes_id
    |WHERE (notes.id IS NOT NULL OR card.notes_id IS NULL) AND card.deck_id=? AND notes.fields like '%'||?||'%' AND due < ? AND due > 0 AND suspended = 0 ORDER BY interval LIMIT 5000
    """.trimMargin(), mapper = mapper, parameters = 3) {
      bindLong(0, deck_id)
      // The string is concatenated between '%' marks inside SQL and is not escaped, so '%' or '_'
      // in fields act as LIKE wildcards. SQLite's LIKE ignores ASCII case by default.
      bindString(1, fields)
      // now is the exclusive upper bound on due, as in GetDueQuery.
      bindLong(2, now)
    }

    override fun toString(): String = "card.sq:getDueFiltered"
  }
}

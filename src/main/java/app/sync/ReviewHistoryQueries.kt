/*
 * Wraps SQL over the reviewHistory table behind a SqlDriver. Each suspend write awaits the driver
 * and then notifies the "reviewHistory" key. Each read returns a Query that registers on that same
 * key, so it re-runs after any write here. Rows whose serverMod is -1 count as pending upload, and
 * markUploaded sets them to 0. The generic query functions take a mapper, and the plain wrappers
 * pass a constructor reference to them.
 */
package app.sync

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class ReviewHistoryQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  public suspend fun insertReviewHistory(
    id: Long?,
    mod: Long,
    serverMod: Long,
    day: Long,
    lang: String,
    type: Long,
  ) {
    // del is fixed at 0 in the SQL, so only six values are bound. Replacing an existing row
    // therefore also clears its del.
    driver.execute(825654852, """
        |INSERT OR REPLACE INTO reviewHistory(
        |    id, mod, serverMod, del, day, lang, type
        |)
        |VALUES (?, ?, ?, 0, ?, ?, ?)
        """.trimMargin(), 6, {
          bindLong(0, id)
          bindLong(1, mod)
          bindLong(2, serverMod)
          bindLong(3, day)
          bindString(4, lang)
          bindLong(5, type)
        }).await()
    // Listeners are notified only after await, so a re-run query sees the new row.
    notifyQueries(825654852, { emit -> emit("reviewHistory") })
  }

  /**
   * Picks the id of the newest row by mod for that day and language. When no row matches, the
   * query yields nothing.
   */
  public fun getIdForDay(day: Long, lang: String):
      Query<Long> = GetIdForDayQuery(day, lang) { cursor ->
    cursor.getLong(0)!!
  }

  public fun getReviewHistoryChangedAfterCards(since: Long): Query<ReviewHistory> =
      queryChangedAfter(since, ::ReviewHistory)

  /**
   * Matches rows whose mod or del exceeds since. For example, with since = 100, a row with mod 90
   * and del 120 is returned, and so is a row with mod 150. The mapper's parameter order (type
   * before lang) must follow the SELECT column order.
   */
  public fun <T : Any> queryChangedAfter(since: Long, mapper: (
    id: Long,
    mod: Long,
    serverMod: Long,
    del: Long,
    day: Long,
    type: Long,
    lang: String,
  ) -> T): Query<T> = GetReviewHistoryChangedAfterQuery(since) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6)!!
    )
  }

  public fun getReviewHistoryToUploadCards(): Query<ReviewHistory> = queryReviewHistoryToUpload(::ReviewHistory)

  /**
   * This statement shares the "reviewHistory" key, so markUploaded's notification re-runs it, and
   * uploaded rows then drop out because their serverMod is 0.
   */
  public fun <T : Any> queryReviewHistoryToUpload(mapper: (
    id: Long,
    mod: Long,
    serverMod: Long,
    del: Long,
    day: Long,
    type: Long,
    lang: String,
  ) -> T): Query<T> = Query(250108703, arrayOf("reviewHistory"), driver,
      "ReviewHistory.sq", "getReviewHistoryToUpload", """
  |SELECT reviewHistory.id, reviewHistory.mod, reviewHistory.serverMod, reviewHistory.del, reviewHistory.day, reviewHistory.type, reviewHistory.lang FROM reviewHistory
  |WHERE serverMod = -1
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6)!!
    )
  }

  public fun getReviewsHistory(
    modFrom: Long?,
    modTo: Long?,
    lang: String,
  ): Query<GetReviewsHistory> = queryReviewsHistory(modFrom, modTo, lang, ::GetReviewsHistory)

  /**
   * Returns one row per day, ordered by day, with the highest type for that day. Under SQLite's
   * max() rule, the bare mod column comes from the row holding that maximum. type is read without
   * !! so the mapper receives it as nullable.
   */
  public fun <T : Any> queryReviewsHistory(
    modFrom: Long?,
    modTo: Long?,
    lang: String,
    mapper: (
      mod: Long,
      day: Long,
      type: Long?,
    ) -> T,
  ): Query<T> = GetReviewsHistoryQuery(modFrom, modTo, lang) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)
    )
  }

  /**
   * Creates one placeholder per id and binds each id in the collection's iteration order. toLong
   * narrows non-integer Numbers, so 3.7 binds as 3. No statement identifier is passed because the
   * SQL text changes with the number of ids.
   */
  public suspend fun markUploaded(ids: Collection<Number>) {
    val idsIndexes = createArguments(count = ids.size)
    driver.execute(null, """
        |UPDATE reviewHistory
        |SET serverMod = 0
        |WHERE id IN $idsIndexes
        """.trimMargin(), ids.size) {
      ids.forEachIndexed { index, id ->
          bindLong(index, id.toLong())
      }
    }.await()
    notifyQueries(1216777522, { emit -> emit("reviewHistory") })
  }

  /**
   * Rows are removed outright rather than given a del value, so the changed-after query can no
   * longer report them.
   */
  public suspend fun deleteForDay(day: Long, lang: String) {
    driver.execute(293989377, """
        |DELETE
        |FROM reviewHistory
        |WHERE day = ? AND lang = ?
        """.trimMargin(), 2) {
          bindLong(0, day)
          bindString(1, lang)
        }.await()
    notifyQueries(293989377, { emit -> emit("reviewHistory") })
  }

  private inner class GetIdForDayQuery<out T : Any>(
    private val day: Long,
    private val lang: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(685492007,
        """
    |SELECT id
    |FROM reviewHistory
    |WHERE day = ? AND lang = ?
    |ORDER BY mod DESC
    |LIMIT 1
    """.trimMargin(), mapper, 2) {
      bindLong(0, day)
      bindString(1, lang)
    }

    /**
     * Registering on "reviewHistory" is what lets the notifyQueries calls in the write methods
     * re-trigger this query.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("reviewHistory", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("reviewHistory", listener = listener)
    }

    override fun toString(): String = "ReviewHistory.sq:getIdForDay"
  }

  private inner class GetReviewHistoryChangedAfterQuery<out T : Any>(
    private val since: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-3111733, """
    |SELECT reviewHistory.id, reviewHistory.mod, reviewHistory.serverMod, reviewHistory.del, reviewHistory.day, reviewHistory.type, reviewHistory.lang FROM reviewHistory
    |WHERE mod > ? OR del > ?
    """.trimMargin(), mapper, 2) {
      // The same since value fills both placeholders, for mod and for del.
      bindLong(0, since)
      bindLong(1, since)
    }

    override fun addListener(listener: Listener) {
      driver.addListener("reviewHistory", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("reviewHistory", listener = listener)
    }

    override fun toString(): String = "ReviewHistory.sq:getReviewHistoryChangedAfter"
  }

  private inner class GetReviewsHistoryQuery<out T : Any>(
    private val modFrom: Long?,
    private val modTo: Long?,
    private val lang: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-1134396078,
        """
    |SELECT
    |    mod,
    |    day,
    |    max(type) AS type
    |FROM
    |    reviewHistory
    |WHERE
    |    (mod BETWEEN COALESCE(?, mod) AND COALESCE(?, mod)) AND
    |    ? = lang
    |GROUP BY
    |    day
    |ORDER BY
    |    day
    """.trimMargin(), mapper, 3) {
      // A null bound makes COALESCE fall back to the row's own mod, so that side of BETWEEN always
      // passes. For example, modFrom = null and modTo = 500 keep every row with mod ≤ 500.
      bindLong(0, modFrom)
      bindLong(1, modTo)
      bindString(2, lang)
    }

    override fun addListener(listener: Listener) {
      driver.addListener("reviewHistory", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("reviewHistory", listener = listener)
    }

    override fun toString(): String = "ReviewHistory.sq:getReviewsHistory"
  }
}

/*
 * Stores key/entry pairs in a keyValue table, using soft deletion and a sync marker on a
 * SQLDelight driver. Each row has a mod stamp, a del stamp (0 means live) and serverMod, where -1
 * means the row is waiting to be uploaded. Each write runs its statement, awaits it, and then
 * notifies listeners on "keyValue", so live queries on the table run again. Plain reads return
 * only rows with del = 0. The change feed and the upload queue also return deleted rows, so
 * deletions can propagate.
 */
package app.sync

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

public class KeyValueQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Performs a soft delete: the row stays, but getting a nonzero del hides it from selectByKey and
   * selectAll. Setting serverMod to -1 queues it for selectForUpload. If the key is missing,
   * nothing is updated, but listeners are still notified.
   */
  public suspend fun deleteByKey(del: Long, key: String): Unit {
    val result = driver.execute(913_431_960, """
        |UPDATE keyValue
        |SET del = ?, serverMod = -1
        |WHERE key = ?
        """.trimMargin(), 2) {
          bindDeleteKey(del, key, this)
        }
    result.await()
    notifyQueries(913_431_960) { emit ->
      emitDeleteNotify(emit)
    }
  }

  private fun bindDeleteKey(
    del: Long,
    key: String,
    statement: SqlPreparedStatement,
  ) {
    // Indices are zero-based and follow the order of the ? placeholders in the SQL.
    statement.bindLong(0, del)
    statement.bindString(1, key)
  }

  private fun emitDeleteNotify(emit: (String) -> Unit) {
    emit("keyValue")
  }

  /**
   * Only live rows (del = 0) get the new stamp. Rows that were already deleted keep their earlier
   * del value, and their serverMod is left alone.
   */
  public suspend fun markAllDeleted(del: Long): Unit {
    val result = driver.execute(-861_201_175, """
        |UPDATE keyValue
        |SET del = ?, serverMod = -1
        |WHERE del = 0
        """.trimMargin(), 1) {
          bindDeleteAll(del, this)
        }
    result.await()
    notifyQueries(-861_201_175) { emit ->
      emitMarkAllNotify(emit)
    }
  }

  private fun bindDeleteAll(del: Long, statement: SqlPreparedStatement) {
    statement.bindLong(0, del)
  }

  private fun emitMarkAllNotify(emit: (String) -> Unit) {
    emit("keyValue")
  }

  /**
   * Returns no row if the key is absent or soft-deleted.
   */
  public fun selectByKey(key: String): Query<String> = KeyQuery(key) { cursor ->
    cursor.getString(0)!!
  }

  private inner class KeyQuery<out T : Any>(
    private val key: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * A bound key parameter is needed, so this subclass supplies execute and registers its own
     * listeners. Registering under "keyValue" means every notifyQueries emit in this class
     * triggers a re-run.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(497_419_913, """
        |SELECT entry
        |FROM keyValue
        |WHERE key = ? AND del = 0
        """.trimMargin(), mapper, 1) {
          bindKey(this)
        }

    private fun bindKey(statement: SqlPreparedStatement) {
      statement.bindString(0, key)
    }

    override fun addListener(listener: Query.Listener) {
      driver.addListener("keyValue",
          listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("keyValue",
          listener = listener)
    }

    override fun toString(): String = "KeyValue.sq:get"
  }

  public fun selectAllPairs(): Query<GetAll> = selectAll { key, entry ->
    GetAll(
      key,
      entry
    )
  }

  /**
   * Returns only live rows. The table name passed in the array is what ties this query to the
   * "keyValue" notifications.
   */
  public fun <T : Any> selectAll(mapper: (String, String) -> T): Query<T> = Query(999_522_904, arrayOf("keyValue"), driver, "KeyValue.sq", "getAll", """
  |SELECT key, entry
  |FROM keyValue
  |WHERE del = 0
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  public fun selectChangedAfter(mod: Long): Query<KeyValue> = selectChangedAfterMapped(mod) { key, entry, mod_, serverMod, del ->
    KeyValue(
      key,
      entry,
      mod_,
      serverMod,
      del
    )
  }

  public fun <T : Any> selectChangedAfterMapped(mod: Long, mapper: (
    String,
    String,
    Long,
    Long,
    Long,
  ) -> T): Query<T> = SinceQuery(mod) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!
    )
  }

  private inner class SinceQuery<out T : Any>(
    private val since: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * A row matches if it was modified after since or deleted after since. For example, with since
     * = 100, a row with mod = 90 and del = 150 is returned, while a row with mod = 90 and del = 0
     * is not.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-129_536_221, """
        |SELECT keyValue.key, keyValue.entry, keyValue.mod, keyValue.serverMod, keyValue.del FROM keyValue
        |WHERE mod > ? OR del > ?
        """.trimMargin(), mapper, 2) {
          bindSince(this)
        }

    private fun bindSince(statement: SqlPreparedStatement) {
      // The same value is bound twice, once for each ? in the WHERE clause.
      statement.bindLong(0, since)
      statement.bindLong(1, since)
    }

    override fun addListener(listener: Query.Listener) {
      driver.addListener("keyValue",
          listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("keyValue",
          listener = listener)
    }

    override fun toString(): String = "KeyValue.sq:getKeyValueChangedAfter"
  }

  public fun selectForUpload(): Query<KeyValue> = selectForUploadMapped { key, entry,
      mod, serverMod, del ->
    KeyValue(
      key,
      entry,
      mod,
      serverMod,
      del
    )
  }

  /**
   * Includes soft-deleted rows as well, so pending deletions are uploaded along with edits.
   */
  public fun <T : Any> selectForUploadMapped(mapper: (
    String,
    String,
    Long,
    Long,
    Long,
  ) -> T): Query<T> = Query(526_528_887, arrayOf("keyValue"), driver, "KeyValue.sq",
      "getKeyValueToUpload", """
  |SELECT keyValue.key, keyValue.entry, keyValue.mod, keyValue.serverMod, keyValue.del FROM keyValue
  |WHERE serverMod = -1
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!
    )
  }

  public suspend fun markUploaded(key: Collection<String>): Unit {
    // The SQL text changes with the number of keys, so the statement below passes null as its
    // identifier instead of a fixed one.
    val keyPlaceholders = createArguments(key.size)
    val result = driver.execute(null, """
        |UPDATE keyValue
        |SET serverMod = 0
        |WHERE key IN $keyPlaceholders
        """.trimMargin(), key.size) {
          bindKeys(key, this)
        }
    result.await()
    notifyQueries(-1_967_066_361) { emit ->
      emitUpdateNotify(emit)
    }
  }

  private fun bindKeys(key: Collection<String>, statement: SqlPreparedStatement) {
    // Each key's position in the collection is used as its placeholder index.
    key.forEachIndexed { index, it ->
      statement.bindString(index, it)
    }
  }

  private fun emitUpdateNotify(emit: (String) -> Unit) {
    emit("keyValue")
  }

  public suspend fun upsert(
    key: String,
    entry: String?,
    mod: Long,
    serverMod: Long,
    del: Long,
  ): Unit {
    // Inserts a new key. On a conflict, the update runs only if the incoming mod is greater than
    // the stored mod, or the incoming del is greater than the stored del. For example, if the
    // stored row has mod = 5 and del = 0, an incoming row with mod = 3 and del = 0 is ignored. An
    // incoming row with mod = 3 and del = 7 overwrites every column, including mod, which drops to
    // 3.
    val result = driver.execute(1_410_494_748, """
        |INSERT INTO keyValue(
        |    key, entry, mod, serverMod, del
        |)
        |VALUES (
        |    ?, ?, ?, ?, ?
        |)
        |ON CONFLICT(key) DO UPDATE SET
        |    key = ?, entry = ?, mod = ?, serverMod = ?, del = ?
        |WHERE ? > mod OR ? > del
        """.trimMargin(), 12) {
          bindUpsert(key, entry, mod, serverMod, del, this)
        }
    result.await()
    // Listeners are notified even when the WHERE clause skipped the update.
    notifyQueries(1_410_494_748) { emit ->
      emitUpsertNotify(emit)
    }
  }

  private fun emitUpsertNotify(emit: (String) -> Unit) {
    emit("keyValue")
  }

  private fun bindUpsert(
    key: String,
    entry: String?,
    mod: Long,
    serverMod: Long,
    del: Long,
    statement: SqlPreparedStatement,
  ) {
    // Slots 0–4 feed VALUES, slots 5–9 feed the SET clause, and slots 10–11 feed the WHERE
    // comparisons. This order must match the 12 placeholders in the statement.
    statement.bindString(0, key)
    statement.bindString(1, entry)
    statement.bindLong(2, mod)
    statement.bindLong(3, serverMod)
    statement.bindLong(4, del)
    statement.bindString(5, key)
    statement.bindString(6, entry)
    statement.bindLong(7, mod)
    statement.bindLong(8, serverMod)
    statement.bindLong(9, del)
    statement.bindLong(10, mod)
    statement.bindLong(11, del)
  }
}

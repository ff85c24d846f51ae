/*
 * Reads and writes two sync timestamps in the local_data table, one in the row with id 'pullSync'
 * and one in the row with id 'pushSync'. The read methods return SQLDelight Query objects that
 * watch the "local_data" table. Each update method writes its row, waits for the write to finish,
 * and then notifies listeners of "local_data" so that live queries run again.
 */
package app.sync

import app.cash.sqldelight.Query
import app.cash.sqldelight.SuspendingTransacterImpl
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

class LocalDataQueries(
  driver: SqlDriver,
) : SuspendingTransacterImpl(driver) {
  private fun bindPullSync(value: Long, statement: SqlPreparedStatement) {
    // Index 0 is the only "?" placeholder in the upsert, so it is the only value bound.
    statement.bindLong(0, value)
  }

  private fun emitPullSync(emit: (String) -> Unit) {
    emit("local_data")
  }

  private fun bindPushSync(value: Long, statement: SqlPreparedStatement) {
    statement.bindLong(0, value)
  }

  private fun emitPushSync(emit: (String) -> Unit) {
    emit("local_data")
  }

  fun lastPullSyncQuery(): Query<Long> {
    // The Query watches "local_data", so listeners registered through it run again after each
    // notification from updatePullSync or updatePushSync.
    return Query(-1472184303, arrayOf("local_data"), driver,
			"LocalSync.sq", "getLastPullSyncTimestamp", """
			|SELECT last_sync
			|FROM local_data
			|WHERE id = 'pullSync'
			|LIMIT 1
			""".trimMargin()) { cursor ->
			mapPullSyncTimestamp(cursor)
  }
}


private fun mapPullSyncTimestamp(cursor: SqlCursor): Long {
  // The "!!" throws if last_sync is NULL in the matched row.
  return cursor.getLong(0)!!
}

fun lastPushSyncQuery(): Query<Long> {
  return Query(-1781989028, arrayOf("local_data"), driver,
			"LocalSync.sq", "getLastPushSyncTimestamp", """
			|SELECT last_sync
			|FROM local_data
			|WHERE id = 'pushSync'
			|LIMIT 1
			""".trimMargin()) { cursor ->
			mapPushSyncTimestamp(cursor)
  }
}

  private fun mapPushSyncTimestamp(cursor: SqlCursor): Long {
    return cursor.getLong(0)!!
  }

  suspend fun updatePullSync(value: Long) {
    // The identifier passed here is the same one given to notifyQueries below. The final argument
    // 1 is the parameter count. INSERT OR REPLACE means a second call overwrites the single
    // 'pullSync' row instead of adding another.
    driver.execute(2018701957,
        """
    |INSERT OR REPLACE
    |INTO local_data(id, last_sync)
    |VALUES ('pullSync', ?)
    """.trimMargin(), 1) {
      bindPullSync(value, this)
    }.await()
    // This runs only after await, so listeners re-query after the new value has been written.
    notifyQueries(2018701957) {
      emitPullSync(it)
    }
  }

  suspend fun updatePushSync(value: Long) {
    driver.execute(1708897232,
        """
    |INSERT OR REPLACE
    |INTO local_data(id, last_sync)
    |VALUES ('pushSync', ?)
    """.trimMargin(), 1) {
      bindPushSync(value, this)
    }.await()
    notifyQueries(1708897232) {
      emitPushSync(it)
    }
  }
}

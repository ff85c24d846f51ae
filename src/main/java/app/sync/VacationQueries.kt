/*
 * Runs reads and writes on the vacation table and tells observers when it changes. Each read
 * returns a Query that maps cursor columns 0 to 7 to id, mod, serverMod, del, start, end, title
 * and factor, either into a Vacation or through a mapper the caller supplies. Reads listen on the
 * "vacation" table key. Both writes emit that key through notifyQueries after their statement
 * completes, so live queries re-execute. Rows waiting for upload carry serverMod = -1, and
 * markUploaded sets it to 0, which drops them from selectVacationsToUpload.
 */
package app.sync

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

class VacationQueries(driver: SqlDriver) : TransacterImpl(driver) {
    /**
     * Returns rows whose mod or del exceeds since. With since = 10, a row with mod 8 and del 12 is
     * included, and a row with mod 10 and del 0 is not.
     */
    fun selectChangedAfter(since: Long): Query<Vacation> = selectChangedAfterMapped(since = since) { id, mod, serverMod, del, start, end, title, factor ->
        Vacation(id, mod, serverMod, del, start, end, title, factor)
    }

    /**
     * Mapper argument positions follow the SELECT column order. A NULL in any column fails the !!
     * assertion and never reaches the mapper.
     */
    fun <T : Any> selectChangedAfterMapped(since: Long, mapper: (
        id: Long,
        mod: Long,
        serverMod: Long,
        del: Long,
        start: Long,
        end: Long,
        title: String,
        factor: Double,
    ) -> T): Query<T> = ChangedAfterQuery<T>(since) { cursor ->
        mapper(
            cursor.getLong(0)!!,
            cursor.getLong(1)!!,
            cursor.getLong(2)!!,
            cursor.getLong(3)!!,
            cursor.getLong(4)!!,
            cursor.getLong(5)!!,
            cursor.getString(6)!!,
            cursor.getDouble(7)!!
        )
    }

    /**
     * Lists every row still marked serverMod = -1, deleted ones included, because this query has
     * no del filter.
     */
    fun selectVacationsToUpload(): Query<Vacation> = selectVacationsToUploadMapped { id, mod, serverMod, del, start, end, title, factor ->
        Vacation(id, mod, serverMod, del, start, end, title, factor)
    }

    fun <T : Any> selectVacationsToUploadMapped(mapper: (
        id: Long,
        mod: Long,
        serverMod: Long,
        del: Long,
        start: Long,
        end: Long,
        title: String,
        factor: Double,
    ) -> T): Query<T> = Query(
        -1397370956,
        arrayOf("vacation"),
        driver,
        "Vacation.sq",
        "getVacationsToUpload",
        "SELECT vacation.id, vacation.mod, vacation.serverMod, vacation.del, vacation.start, vacation.end, vacation.title, vacation.factor FROM vacation\nWHERE serverMod = -1",
        { cursor ->
            mapper(
                cursor.getLong(0)!!,
                cursor.getLong(1)!!,
                cursor.getLong(2)!!,
                cursor.getLong(3)!!,
                cursor.getLong(4)!!,
                cursor.getLong(5)!!,
                cursor.getString(6)!!,
                cursor.getDouble(7)!!
            )
        }
    )

    /**
     * Returns only rows with del = 0. A row with any other del value is hidden here, but
     * selectChangedAfter still reports it when del > since.
     */
    fun selectAll(): Query<Vacation> = selectAllMapped { id, mod, serverMod, del, start, end, title, factor ->
        Vacation(id, mod, serverMod, del, start, end, title, factor)
    }

    fun <T : Any> selectAllMapped(mapper: (
        id: Long,
        mod: Long,
        serverMod: Long,
        del: Long,
        start: Long,
        end: Long,
        title: String,
        factor: Double,
    ) -> T): Query<T> = Query(
        -1519857175,
        arrayOf("vacation"),
        driver,
        "Vacation.sq",
        "all",
        "SELECT vacation.id, vacation.mod, vacation.serverMod, vacation.del, vacation.start, vacation.end, vacation.title, vacation.factor\nFROM vacation\nWHERE del = 0",
        { cursor ->
            mapper(
                cursor.getLong(0)!!,
                cursor.getLong(1)!!,
                cursor.getLong(2)!!,
                cursor.getLong(3)!!,
                cursor.getLong(4)!!,
                cursor.getLong(5)!!,
                cursor.getString(6)!!,
                cursor.getDouble(7)!!
            )
        }
    )

    /**
     * A Query subclass is used so that since can be bound at execution time. Each execute re-binds
     * it, so re-runs after a notification use the same cutoff.
     */
    private inner class ChangedAfterQuery<out T : Any>(
      private val since: Long,
      mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
      // Listeners attach per table key, which matches the key that markUploaded and
      // insertOrReplace emit.
      override fun addListener(listener: Query.Listener) {
        driver.addListener("vacation", listener = listener)
      }

      override fun removeListener(listener: Query.Listener) {
        driver.removeListener("vacation", listener = listener)
      }

      override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
          driver.executeQuery(
          identifier = 1509402336,
          sql =
              """
          |SELECT vacation.id, vacation.mod, vacation.serverMod, vacation.del, vacation.start, vacation.end, vacation.title, vacation.factor FROM vacation
          |WHERE mod > ? OR del > ?
          """.trimMargin(),
          mapper = mapper,
          parameters = 2
        ) {
          bindSince()
        }

      // The one since value fills both placeholders: index 0 for the mod test and index 1 for the
      // del test.
      private fun SqlPreparedStatement.bindSince() {
        bindLong(0, since)
        bindLong(1, since)
      }

      override fun toString(): String = "Vacation.sq:getVacationsChangedAfter"
    }

    companion object {
        /**
         * Binds ids in iteration order to positions 0 to n-1, matching the n placeholders that
         * markUploaded builds.
         */
        private fun bindIds(ids: Collection<Long>, statement: SqlPreparedStatement) {
            ids.forEachIndexed { index, id ->
                statement.bindLong(index, id)
            }
        }

        private fun notifyVacationChanged(emit: (String) -> Unit) {
            emit("vacation")
        }
    }

    /**
     * Supplies all 18 upsert parameters: the 8 inserted values, the same 8 again for UPDATE SET,
     * and then mod and del for the conflict WHERE.
     */
    @Suppress("NOTHING_TO_INLINE")
    private class VacationUpsertBinder(
      private val id: Long?,
      private val mod: Long,
      private val serverMod: Long,
      private val del: Long,
      private val start: Long,
      private val end: Long,
      private val title: String?,
      private val factor: Double,
    ) : (SqlPreparedStatement) -> Unit {
      override fun invoke(statement: SqlPreparedStatement): Unit = statement.bindUpsertParams()

      private inline fun SqlPreparedStatement.bindUpsertParams() {
        bindLong(0, id)
        bindLong(1, mod)
        bindLong(2, serverMod)
        bindLong(3, del)
        bindLong(4, start)
        bindLong(5, end)
        bindString(6, title)
        bindDouble(7, factor)

        bindLong(8, id)
        bindLong(9, mod)
        bindLong(10, serverMod)
        bindLong(11, del)
        bindLong(12, start)
        bindLong(13, end)
        bindString(14, title)
        bindDouble(15, factor)

        // These two feed the conflict WHERE. If the stored row has mod 5 and del 0, an incoming
        // row with mod 4 and del 0 leaves it unchanged, while one with mod 4 and del 7 overwrites
        // it.
        bindLong(16, mod)
        bindLong(17, del)
      }
    }

    private inline fun notifyVacationUpdated(emit: (String) -> Unit) {
      emit("vacation")
    }

    /**
     * Sets serverMod to 0 for the vacations with the given ids.
     */
    suspend fun markUploaded(ids: Collection<Long>) {
        // Builds one placeholder per id. The SQL text varies with ids.size, so the statement runs
        // with a null identifier and is not cached.
        val placeholders = createArguments(ids.size)
        driver.execute(null, """
        |UPDATE vacation
        |SET serverMod = 0
        |WHERE id IN $placeholders
        """.trimMargin(), ids.size) {
            bindIds(ids, this)
        }.await()
        // Notification comes only after await, so observers re-query after the update has been
        // applied.
        notifyQueries(-1485403983) { emit ->
            notifyVacationChanged(emit)
        }
    }

    /**
     * Inserts the vacation, or updates the existing row with the same id when the new mod or del is greater.
     */
    suspend fun insertOrReplace(
      id: Long?,
      mod: Long,
      serverMod: Long,
      del: Long,
      start: Long,
      end: Long,
      title: String?,
      factor: Double,
    ) {
        // On an id conflict, the unqualified mod and del in WHERE refer to the stored row. An
        // incoming version that is not newer in either column therefore leaves the row as it is.
        driver.execute(
            identifier = 56720359,
            sql = """
            |INSERT
            |INTO vacation(id, mod, serverMod, del, start, end, title, factor)
            |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
            |ON CONFLICT(id) DO UPDATE SET
            |id = ?, mod = ?, serverMod = ?, del = ?, start = ?, end = ?, title = ?, factor = ?
            |WHERE ? > mod OR ? > del
            """.trimMargin(),
            parameters = 18,
            binders = VacationUpsertBinder(id, mod, serverMod, del, start, end, title, factor)
        ).await()
        // Notifies even when the conflict WHERE skipped the update, because the code does not
        // check whether any row changed.
        notifyQueries(56720359) { emit ->
            notifyVacationUpdated(emit)
        }
    }
}

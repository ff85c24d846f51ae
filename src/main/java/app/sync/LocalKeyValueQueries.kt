/*
 * Reads and writes the localKeyValue table through a SqlDriver. Writes suspend until the driver
 * finishes, then notify listeners on that table, so live Query objects from the readers re-run.
 * Readers hand back lazy Query objects that run SQL only when executed.
 */
package app.sync

import app.cash.sqldelight.Query
import app.cash.sqldelight.SuspendingTransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

class LocalKeyValueQueries(driver: SqlDriver) : SuspendingTransacterImpl(driver) {

    suspend fun deleteByKey(key: String) {
        driver.execute(identifier = 479656105, sql = """
        |DELETE FROM localKeyValue
        | WHERE key = ?
        """.trimMargin(), parameters = 1) {
            bindString(0, key)
        }.await()
        // Notifying only after await keeps listeners from re-reading before the delete lands; it
        // fires even when no row matched.
        notifyQueries(479656105) { emit -> emit("localKeyValue") }
    }

    suspend fun deleteAll() {
        driver.execute(identifier = 78896184, sql = """DELETE FROM localKeyValue""", parameters = 0).await()
        notifyQueries(78896184) { emit -> emit("localKeyValue") }
    }

    /**
     * The `!!` throws on a NULL entry; an absent key simply yields no rows.
     */
    fun getByKey(key: String): Query<String> = GetByKeyQuery(key) { cursor ->
        cursor.getString(0)!!
    }

    /**
     * Captures the bound key and listens on the table name, so every write above makes it re-run.
     */
    private inner class GetByKeyQuery<out T : Any>(
        private val key: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(identifier = -1110954728, sql = """
        |SELECT entry
        |  FROM localKeyValue
        | WHERE key = ?
        """.trimMargin(), mapper, 1) {
            bindString(0, key)
        }

        override fun addListener(listener: Listener) {
            driver.addListener("localKeyValue", listener = listener)
        }

        override fun removeListener(listener: Listener) {
            driver.removeListener("localKeyValue", listener = listener)
        }

        override fun toString(): String = "LocalKeyValue.sq:get"
    }

    fun getAll(): Query<LocalKeyValue> = getAllMapped { key, entry ->
        LocalKeyValue(
            key, entry
        )
    }

    /**
     * Callers build their own type from each key/entry pair; a NULL in either column throws
     * through `!!`.
     */
    fun <T : Any> getAllMapped(mapper: (key: String, entry: String) -> T):
            Query<T> = Query(identifier = 565747049,
            queryKeys = arrayOf("localKeyValue"), driver = driver, fileName = "LocalKeyValue.sq",
            label = "getAll", query = """SELECT key, entry
        |FROM localKeyValue""".trimMargin()) { cursor ->
        mapper(
            cursor.getString(0)!!,
            cursor.getString(1)!!
        )
    }

    /**
     * Upsert that binds key and entry twice, once for INSERT and once for UPDATE; put("a","1")
     * then put("a","2") leaves a single row a→2.
     */
    suspend fun put(key: String, entry: String) {
        driver.execute(identifier = 976718893, sql = """
        |INSERT INTO localKeyValue(key, entry)
        |VALUES (?, ?)
        |    ON CONFLICT(key) DO UPDATE SET key = ?, entry = ?
        """.trimMargin(), parameters = 4) {
            bindString(0, key)
            bindString(1, entry)
            bindString(2, key)
            bindString(3, entry)
        }.await()
        notifyQueries(976718893) { emit -> emit("localKeyValue") }
    }
}

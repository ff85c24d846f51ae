/*
 * Reads and writes a single-row config table keyed by id 0 through a SqlDriver. The read methods
 * return Query objects that run their SQL when executed and register listeners on the "config"
 * table. Both writes run an upsert and then call notifyQueries with "config", so those listeners
 * see each change. upsertConfig always overwrites mod and config and keeps the stored serverMod,
 * which is 0 on first insert; updateConfig replaces the row only when the incoming mod is newer.
 */
package app.sync

import app.cash.sqldelight.Query
import app.cash.sqldelight.SuspendingTransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

class ConfigQueries(driver: SqlDriver) : SuspendingTransacterImpl(driver) {

    fun getConfig(): Query<String> = Query(-794334119,
        arrayOf("config"),
        driver, "Config.sq", "get",
        "SELECT config\nFROM config\nWHERE id = 0\nLIMIT 1"
    ) { cursor ->
        cursor.getString(0)!!
    }

    fun getConfigChangedAfter(mod: Long): Query<GetConfigChangedAfter> = getConfigChangedAfterMapped(mod) { mod_, serverMod, config ->
        GetConfigChangedAfter(
            mod = mod_,
            serverMod = serverMod,
            config = config
        )
    }

    fun <T : Any> getConfigChangedAfterMapped(mod: Long, mapper: (
        mod: Long,
        serverMod: Long,
        config: String
    ) -> T): Query<T> = ConfigChangedAfterQuery(mod) { cursor ->
        mapper(
            cursor.getLong(0)!!,
            cursor.getLong(1)!!,
            cursor.getString(2)!!
        )
    }

    suspend fun upsertConfig(
        mod: Long,
        config: String
    ) {
        driver.execute(-794322587, 
            "INSERT INTO config(id, mod, serverMod, config)\nVALUES (0, ?, 0, ?)\nON CONFLICT(id) DO UPDATE SET mod = ?, config = ? WHERE id = 0", 4) {
                bindLong(0, mod)
                bindString(1, config)
                bindLong(2, mod)
                bindString(3, config)
            }.await()
        // Runs after the awaited write, so listeners on "config" re-query against the row just
        // written.
        notifyQueries(-794322587) { emit ->
            emit("config")
        }
    }

    suspend fun updateConfig(
        mod: Long,
        serverMod: Long,
        config: String
    ) {
        // The last parameter repeats mod so the conflict branch runs only when it exceeds the
        // stored mod: with stored mod 5, mod 7 replaces all three columns, while mod 5 or 3 leaves
        // the row unchanged.
        driver.execute(1673099596, 
            "INSERT INTO config(\n    id, mod, serverMod, config\n)\nVALUES (\n    0, ?, ?, ?\n) ON CONFLICT(id) DO UPDATE SET\n    mod = ?, serverMod = ?, config = ?\nWHERE ? > mod",
            7) {
            bindLong(0, mod)
            bindLong(1, serverMod)
            bindString(2, config)
            bindLong(3, mod)
            bindLong(4, serverMod)
            bindString(5, config)
            bindLong(6, mod)
        }.await()
        notifyQueries(1673099596) { emit ->
            emit("config")
        }
    }

    private inner class ConfigChangedAfterQuery<out T : Any>(
        val modAfter: Long,
        mapper: (SqlCursor) -> T
    ) : Query<T>(mapper) {
        /**
         * Each execution binds modAfter into the placeholder and returns the row only if its mod
         * is greater; an empty result means nothing changed since that value.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            driver.executeQuery(-713528285, 
                "SELECT mod, serverMod, config FROM config\nWHERE mod > ?", mapper, 1) {
            bindLong(0, modAfter)
        }

        override fun addListener(listener: Query.Listener) {
            driver.addListener("config", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("config", listener = listener)
        }

        override fun toString(): String = "Config.sq:getConfigChangedAfter"
    }
}

/*
 * Stores and reads rows of the card_type table through a SqlDriver, and tells live queries when
 * the table changes. insertCardType and insertOrReplaceCardType always write serverMod = -1 and
 * del = 0. getCardTypesToUpload selects rows with serverMod = -1, and markUploaded sets serverMod
 * to 0 for the ids it is given. upsertCardType overwrites an existing row only when the incoming
 * mod or del is larger than the stored one. Every write awaits the driver and then calls
 * notifyQueries for "card_type", which reaches the listeners that the query classes register on
 * the driver under that same table name.
 */
package app.sync

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * The driver is handed to TransacterImpl, and every method reads it from there as driver. The same
 * driver runs the statements and keeps the table listeners that notifyQueries fires.
 */
class CardTypeQueries(
            driver: SqlDriver
            ) : TransacterImpl(driver) {

    /**
     * Adds a plain row, with serverMod fixed at -1 and del fixed at 0, so the new row is picked up
     * by getCardTypesToUpload until markUploaded clears it. The id may be null and is bound as SQL
     * NULL.
     */
    suspend fun insertCardType(
        id: Long?,
        mod: Long,
        lang: String,
        name: String,
        config: String
    ) = run {
        val res = driver.execute(
            identifier = -1606626116,
            sql = """
                |INSERT INTO card_type (
                |    id, mod, serverMod, del, lang, name, config
                |)
                |VALUES (
                |    ?, ?, -1, 0, ?, ?, ?
                |)
                """.trimMargin(),
            parameters = 5,
            binders = {
                bindInsert(
                    id = id,
                    mod = mod,
                    lang = lang,
                    name = name,
                    config = config,
                    statement = this
                )
            }
        )

        res.await()
        // Runs only after the insert has completed, so the queries it wakes up already see the new
        // row. The identifier matches the one passed to execute above.
        notifyQueries(-1606626116, { notifyInserted(it) })
    }

    private fun bindInsert(
      id: Long?,
      mod: Long,
      lang: String,
      name: String,
      config: String,
      statement: SqlPreparedStatement
    ) = run {
        // Binder indexes start at 0 and follow the order of the question marks. The -1 and 0
        // written straight into the SQL take no slot, which leaves five parameters.
        statement.bindLong(0, id)
        statement.bindLong(1, mod)
        statement.bindString(2, lang)
        statement.bindString(3, name)
        statement.bindString(4, config)
    }

    private fun notifyInserted(handler: (String) -> Unit) = run {
        handler("card_type")
    }

    /**
     * On a key conflict, SQLite deletes the old row and inserts this one. A row that held
     * serverMod = 0 and del = 5 therefore comes back with serverMod = -1 and del = 0, and is
     * queued for upload again.
     */
    suspend fun insertOrReplaceCardType(
        id: Long?,
        mod: Long,
        lang: String,
        name: String,
        config: String
    ) = run {
        val res = driver.execute(
            identifier = 1262414424,
            sql = """
                |INSERT OR REPLACE INTO card_type (
                |    id, mod, serverMod, del, lang, name, config
                |)
                |VALUES (
                |    ?, ?, -1, 0, ?, ?, ?
                |)
                """.trimMargin(),
            parameters = 5,
            binders = {
                bindInsertOrReplace(
                    id = id,
                    mod = mod,
                    lang = lang,
                    name = name,
                    config = config,
                    statement = this
                )
            }
        )

        res.await()
        // Notifies under this statement's own identifier, but reaches the same "card_type"
        // listeners as every other write.
        notifyQueries(1262414424, { notifyReplaced(it) })
    }

    private fun bindInsertOrReplace(
      id: Long?,
      mod: Long,
      lang: String,
      name: String,
      config: String,
      statement: SqlPreparedStatement
    ) = run {
        statement.bindLong(0, id)
        statement.bindLong(1, mod)
        statement.bindString(2, lang)
        statement.bindString(3, name)
        statement.bindString(4, config)
    }

    private fun notifyReplaced(handler: (String) -> Unit) = run {
        handler("card_type")
    }

    /**
     * Returns the lazy single-id query, with rows built into CardType by the constructor-shaped
     * mapper below.
     */
    fun get(id: Long): Query<CardType> = getWithMapper(id, ::newCardTypeForId)

    private fun newCardTypeForId(
        id: Long,
        mod: Long,
        serverMod: Long,
        del: Long,
        lang: String,
        name: String,
        config: String
    ) = CardType(id, mod, serverMod, del, lang, name, config)

    /**
     * The mapper gets the seven columns in SELECT order. Each column is read with !!, so a NULL in
     * any column throws NullPointerException while mapping.
     */
    fun <T : Any> getWithMapper(
        id: Long,
        mapping: (
        id: Long,
        mod: Long,
        serverMod: Long,
        del: Long,
        lang: String,
        name: String,
        config: String
        ) -> T
    ): Query<T> = ByIdQuery(id) { cursor ->
        mapping(
            cursor.getLong(0)!!,
            cursor.getLong(1)!!,
            cursor.getLong(2)!!,
            cursor.getLong(3)!!,
            cursor.getString(4)!!,
            cursor.getString(5)!!,
            cursor.getString(6)!!
        )
    }

    /**
     * The id is bound when the query runs, not when it is built. The query subscribes to
     * "card_type" as a whole, so it re-runs after a write to any row, not just its own id.
     */
    private inner class ByIdQuery<out T : Any>(
        private val cardTypeId: Long,
        mapper: (SqlCursor) -> T
    ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
            driver.addListener("card_type", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("card_type", listener = listener)
        }

        /**
         * WHERE id = ? takes one parameter, and the id is bound at index 0.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            driver.executeQuery(-1606620303, """
            |SELECT card_type.id, card_type.mod, card_type.serverMod, card_type.del, card_type.lang, card_type.name, card_type.config
            |FROM card_type
            |WHERE id = ?
            """.trimMargin(), mapper, 1) {
                bindLong(0, cardTypeId)
            }

        override fun toString(): String = "CardType.sq:get"
    }

    /**
     * Returns rows whose mod or del is above since, as CardType objects.
     */
    fun getCardTypesChangedAfter(since: Long): Query<CardType> =
        getCardTypesChangedAfterWithMapper(since, ::newCardTypeForChange)

    private fun newCardTypeForChange(
        id: Long,
        mod: Long,
        serverMod: Long,
        del: Long,
        lang: String,
        name: String,
        config: String
    ) = CardType(id, mod, serverMod, del, lang, name, config)

    /**
     * Uses the same seven-column order and !! reads as getWithMapper, but runs through
     * ChangedAfterQuery.
     */
    fun <T : Any> getCardTypesChangedAfterWithMapper(
        since: Long,
        mapper: (
            id: Long,
            mod: Long,
            serverMod: Long,
            del: Long,
            lang: String,
            name: String,
            config: String
        ) -> T
    ): Query<T> = ChangedAfterQuery(since) { cursor ->
        mapper(
            cursor.getLong(0)!!,
            cursor.getLong(1)!!,
            cursor.getLong(2)!!,
            cursor.getLong(3)!!,
            cursor.getString(4)!!,
            cursor.getString(5)!!,
            cursor.getString(6)!!
        )
    }

    /**
     * Lists rows written locally by insertCardType or insertOrReplaceCardType that markUploaded
     * has not yet cleared.
     */
    fun getCardTypesToUpload(): Query<CardType> =
        getCardTypesToUploadWithMapper(::newCardTypeForUpload)

    private fun newCardTypeForUpload(
        id: Long,
        mod: Long,
        serverMod: Long,
        del: Long,
        lang: String,
        name: String,
        config: String
    ) = CardType(id, mod, serverMod, del, lang, name, config)

    /**
     * Uses the stock Query constructor, which registers under "card_type". There is nothing to
     * bind, because -1 is written straight into the SQL.
     */
    fun <T : Any> getCardTypesToUploadWithMapper(
        mapper: (
            id: Long,
            mod: Long,
            serverMod: Long,
            del: Long,
            lang: String,
            name: String,
            config: String
        ) -> T
    ): Query<T> = Query(-2077759660, arrayOf("card_type"), driver, "CardType.sq", "getCardTypesToUpload", """
            |SELECT card_type.id, card_type.mod, card_type.serverMod, card_type.del, card_type.lang, card_type.name, card_type.config FROM card_type
            |WHERE serverMod = -1
            """.trimMargin()) { cursor ->
        mapper(
            cursor.getLong(0)!!,
            cursor.getLong(1)!!,
            cursor.getLong(2)!!,
            cursor.getLong(3)!!,
            cursor.getString(4)!!,
            cursor.getString(5)!!,
            cursor.getString(6)!!
        )
    }

    /**
     * Returns the ids of rows whose del is 0. A row with any other del value is left out.
     */
    fun getActiveIds(): Query<Long> =
        Query(-1606618413, arrayOf("card_type"), driver, "CardType.sq", "ids", """
            |SELECT id
            |FROM card_type
            |WHERE del = 0
            """.trimMargin()) { cursor ->
            cursor.getLong(0)!!
        }

    /**
     * The single id column is read with !!, so a NULL id would throw.
     */
    fun getIdsByLang(lang: String): Query<Long> = IdsByLangQuery(lang) { cursor ->
        cursor.getLong(0)!!
    }

    /**
     * Holds since and binds it into both slots of the OR when the query runs.
     */
    private inner class ChangedAfterQuery<out T : Any>(
        private val since: Long,
        mapper: (SqlCursor) -> T
    ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
            driver.addListener("card_type", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("card_type", listener = listener)
        }

        /**
         * With since = 50, a row with mod 40 and del 60 is returned because 60 > 50. A row with
         * mod 50 and del 0 is not returned, since neither value is strictly greater than 50.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            driver.executeQuery(1968500352, """
            |SELECT card_type.id, card_type.mod, card_type.serverMod, card_type.del, card_type.lang, card_type.name, card_type.config FROM card_type
            |WHERE mod > ? OR del > ?
            """.trimMargin(), mapper, 2) {
                bindLong(0, since)
                bindLong(1, since)
            }

        override fun toString(): String = "CardType.sq:getCardTypesChangedAfter"
    }

    /**
     * Suspends until the update has finished and the listeners have been told.
     */
    suspend fun markUploaded(ids: Collection<Long>) = run {
        // The placeholder list must have ids.size entries, so that it lines up with parameters and
        // with bindIds.
        val args = createArguments(ids.size)

        // The SQL text changes with the number of ids, so no fixed identifier is given.
        val res = driver.execute(
            identifier = null,
            sql = """
                |UPDATE card_type
                |SET serverMod = 0
                |WHERE id IN $args
                """.trimMargin(),
            parameters = ids.size,
            binders = { bindIds(ids, this) }
        )

        res.await()
        notifyQueries(767604951, { notifyUploaded(it) })
    }

    /**
     * Binds the ids in the collection's iteration order, at positions 0 up to size - 1.
     */
    private fun bindIds(ids: Collection<Long>, statement: SqlPreparedStatement) = run {
        ids.forEachIndexed { index, id ->
            statement.bindLong(index, id)
        }
    }

    private fun notifyUploaded(handler: (String) -> Unit) = run {
        handler("card_type")
    }

    /**
     * Removes the row outright instead of setting del. Because of that, getCardTypesChangedAfter
     * never reports it. The let notifies only after await returns.
     */
    suspend fun deleteCardType(id: Long) =
        driver.execute(
            identifier = 604922505,
            sql = """
                |DELETE
                |FROM card_type
                |WHERE id = ?
                """.trimMargin(),
            parameters = 1,
            binders = { bindId(id, this) }
        ).await().let {
            notifyQueries(604922505, { notifyDeleted(it) })
        }

    private fun bindId(id: Long, statement: SqlPreparedStatement) = run {
        statement.bindLong(0, id)
    }

    private fun notifyDeleted(handler: (String) -> Unit) = run {
        handler("card_type")
    }

    /**
     * Every value comes from the caller, serverMod included. When the id is new, the row is
     * inserted as given. When the id already exists, the row is overwritten only if the WHERE at
     * the end holds.
     */
    suspend fun upsertCardType(
        id: Long?,
        mod: Long,
        serverMod: Long,
        del: Long,
        lang: String,
        name: String,
        config: String
    ) = run {
        // In the WHERE, the bare mod and del name the stored row's columns. With a stored mod of
        // 100 and del of 0, an incoming mod of 90 and del of 0 changes nothing. An incoming mod of
        // 120 replaces every column.
        val res = driver.execute(
            identifier = 701137716,
            sql = """
                |INSERT INTO card_type (
                |    id, mod, serverMod, del, lang, name, config
                |)
                |VALUES (
                |    ?, ?, ?, ?, ?, ?, ?
                |)
                |ON CONFLICT(id) DO UPDATE SET
                |    id = ?, mod = ?, serverMod = ?, del = ?, lang = ?, name = ?, config = ?
                |WHERE ? > mod OR ? > del
                """.trimMargin(),
            parameters = 16,
            binders = {
                bindUpsert(
                    id = id,
                    mod = mod,
                    serverMod = serverMod,
                    del = del,
                    lang = lang,
                    name = name,
                    config = config,
                    statement = this
                )
            }
        )

        // notifyQueries also runs when the conflict update was skipped, so listeners may re-run
        // without any change.
        res.await()
        notifyQueries(701137716, { notifyUpserted(it) })
    }

    /**
     * The sixteen slots fall into three groups: the seven insert values, the same seven for the
     * update, and the two compared in the WHERE.
     */
    private fun bindUpsert(
      id: Long?,
      mod: Long,
      serverMod: Long,
      del: Long,
      lang: String,
      name: String,
      config: String,
      statement: SqlPreparedStatement
    ) = run {
        statement.bindLong(0, id)
        statement.bindLong(1, mod)
        statement.bindLong(2, serverMod)
        statement.bindLong(3, del)
        statement.bindString(4, lang)
        statement.bindString(5, name)
        statement.bindString(6, config)
        // the same row again for the conflict update
        statement.bindLong(7, id)
        statement.bindLong(8, mod)
        statement.bindLong(9, serverMod)
        statement.bindLong(10, del)
        statement.bindString(11, lang)
        statement.bindString(12, name)
        statement.bindString(13, config)
        // the update only applies when mod or del is newer
        statement.bindLong(14, mod)
        statement.bindLong(15, del)
    }

    private fun notifyUpserted(handler: (String) -> Unit) = run {
        handler("card_type")
    }

    /**
     * Filters by lang as well as del = 0, and re-runs after any write to "card_type".
     */
    private inner class IdsByLangQuery(
        private val lang: String,
        mapper: (SqlCursor) -> Long
    ) : Query<Long>(mapper) {
        override fun addListener(listener: Query.Listener) {
            driver.addListener("card_type", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("card_type", listener = listener)
        }

        /**
         * The lang is bound at index 0 when the query runs, so a different lang needs a new
         * getIdsByLang call.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            driver.executeQuery(946815896, """
            |SELECT id
            |FROM card_type
            |WHERE lang = ? AND del = 0
            """.trimMargin(), mapper, 1) {
            bindString(0, lang)
        }

        override fun toString(): String = "CardType.sq:idsByLang"
    }
}

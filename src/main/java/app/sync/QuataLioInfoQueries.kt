/*
 * Reads and writes rows of the quataLioInfo table through a SQLDelight SqlDriver, and inherits
 * transaction support from TransacterImpl. Each write runs its statement, waits for the driver
 * result, and then calls notifyQueries with the same identifier, which emits "quataLioInfo" to
 * wake listeners registered under that table name. The per-language and partial-install reads
 * return Query objects that listen on that same name, so their observers re-run after any insert,
 * update or delete made here. Row mappers read columns by position in SELECT order and force
 * non-null with !!, so a NULL column throws. The last-row-id read is an ExecutableQuery and has no
 * listeners.
 */
package app.sync

import app.cash.sqldelight.ExecutableQuery
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Query wrapper for the quataLioInfo table. Every write here emits that table name, and every
 * observable read listens on it.
 */
class QuataLioInfoQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * id is not in the column list, so the table definition decides its value; read it back with
   * getLastInsertedRowId on the same connection.
   */
  suspend fun insert(
    name: String,
    description: String,
    languageSrc: String,
    url: String,
    type: Long,
    version: Long,
    installationFinished: Long,
  ) {
    // The driver keys its prepared-statement cache on this identifier, so the number must stay
    // paired with this one SQL text.
    val result = driver.execute(
      identifier = 2077393212,
      sql = """
        INSERT INTO quataLioInfo(
            name, description, languageSrc, url, type, version, installationFinished
        )
        VALUES (
            ?, ?, ?, ?, ?, ?, ?
        )
        """.trimIndent(),
      parameters = 7,
    ) {
      // The binder runs with the prepared statement as receiver, which is why it passes this as
      // the statement.
      bindInsertStatement(name, description, languageSrc, url, type, version, installationFinished, this)
    }
    // Waiting here means listeners are notified only after the row is written, so a re-run query
    // sees the new row.
    result.await()
    notifyQueries(2077393212) { emit ->
      notifyAfterInsert(emit)
    }
  }

  /**
   * Returns only the id column; mapId throws if any id comes back NULL.
   */
  fun getIdsForLang(languageSrc: String): Query<Long> = IdsForLangQuery(languageSrc) { cursor ->
    mapId(cursor)
  }

  private inner class IdsForLangQuery<out RowType : Any>(
    private val languageSrc: String,
    mapper: (SqlCursor) -> RowType,
  ) : Query<RowType>(mapper) {
    /**
     * The mapper passed here is the cursor walker that Query supplies for executeAsList,
     * executeAsOne and similar calls, and it wraps the row mapper given to the constructor.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(
      identifier = -425032880,
      sql = """
          SELECT id
          FROM quataLioInfo
          WHERE languageSrc = ?
          """.trimIndent(),
      mapper = mapper,
      parameters = 1,
    ) {
      bindString(0, languageSrc)
    }

    /**
     * Listening on the whole table means a change to any language, for example a delete for
     * another languageSrc, still makes this query re-run.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("quataLioInfo", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("quataLioInfo", listener = listener)
    }

    override fun toString(): String = "QuataLioInfo.sq:getIdsForLang"
  }

  /**
   * The mapper gets the eight columns in SELECT order: index 0 is id, 1 to 4 are the strings, 5 is
   * type, 6 is version and 7 is installationFinished.
   */
  fun <T : Any> getInfosForLang(languageSrc: String, mapper: (
    id: Long,
    name: String,
    description: String,
    languageSrc: String,
    url: String,
    type: Long,
    version: Long,
    installationFinished: Long,
  ) -> T): Query<T> = InfosForLangQuery(languageSrc) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!
    )
  }

  /**
   * Convenience overload that maps each row straight into QuataLioInfo.
   */
  fun getInfosForLang(languageSrc: String): Query<QuataLioInfo> = getInfosForLang(languageSrc, Companion::createQuataLioInfo)

  private inner class InfosForLangQuery<out T : Any>(
    private val languageSrc: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(
      identifier = -758306909,
      sql = """
          SELECT quataLioInfo.id, quataLioInfo.name, quataLioInfo.description, quataLioInfo.languageSrc, quataLioInfo.url, quataLioInfo.type, quataLioInfo.version, quataLioInfo.installationFinished
          FROM quataLioInfo
          WHERE languageSrc = ?
          """.trimIndent(),
      mapper = mapper,
      parameters = 1,
    ) {
      bindString(0, languageSrc)
    }

    override fun addListener(listener: Query.Listener) {
      driver.addListener("quataLioInfo", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("quataLioInfo", listener = listener)
    }

    override fun toString(): String = "QuataLioInfo.sq:getInfosForLang"
  }

  /**
   * Matches only rows whose installationFinished is exactly 0, so values such as 1 or 2 are left
   * out; the library Query factory registers listeners for the listed table name.
   */
  fun <T : Any> getInfosWithPartialInstalls(mapper: (
    id: Long,
    name: String,
    description: String,
    languageSrc: String,
    url: String,
    type: Long,
    version: Long,
    installationFinished: Long,
  ) -> T): Query<T> = Query(
    -727655297,
    arrayOf("quataLioInfo"),
    driver,
    "QuataLioInfo.sq",
    "getInfosWithPartialInstalls",
    """
        SELECT quataLioInfo.id, quataLioInfo.name, quataLioInfo.description, quataLioInfo.languageSrc, quataLioInfo.url, quataLioInfo.type, quataLioInfo.version, quataLioInfo.installationFinished
        FROM quataLioInfo
        WHERE installationFinished = 0
        """.trimIndent(),
  ) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!
    )
  }

  /**
   * Convenience overload that builds QuataLioInfo from each row with the same column order.
   */
  fun getInfosWithPartialInstalls(): Query<QuataLioInfo> = getInfosWithPartialInstalls(Companion::createQuataLioInfoFromRow)

  /**
   * In SQLite last_insert_rowid is per connection, is 0 when that connection has inserted nothing,
   * and changes with any later insert, so call it right after insert.
   */
  fun getLastInsertedRowId(): ExecutableQuery<Long> = Query(
    -1353282366,
    driver,
    "QuataLioInfo.sq",
    "lastInsertedRowId",
    """
        SELECT last_insert_rowid()
        """.trimIndent(),
  ) { cursor ->
    mapLastInsertedRowId(cursor)
  }

  /**
   * A missing id deletes nothing, yet listeners are still notified.
   */
  suspend fun deleteById(id: Long) {
    val result = driver.execute(
      identifier = 1925408265,
      sql = """
        DELETE
        FROM quataLioInfo
        WHERE id = ?
        """.trimIndent(),
      parameters = 1,
    ) {
      bindDeleteIdStatement(id, this)
    }
    result.await()
    notifyQueries(1925408265) { emit ->
      notifyAfterDeleteById(emit)
    }
  }

  /**
   * Removes every row with this languageSrc in one statement.
   */
  suspend fun deleteByLanguageSrc(languageSrc: String) {
    val result = driver.execute(
      identifier = -1469463312,
      sql = """
        DELETE
        FROM quataLioInfo
        WHERE languageSrc = ?
        """.trimIndent(),
      parameters = 1,
    ) {
      bindDeleteLanguageStatement(languageSrc, this)
    }
    result.await()
    notifyQueries(-1469463312) { emit ->
      notifyAfterDeleteByLanguage(emit)
    }
  }

  /**
   * url is not in the SET list, so it keeps the value from insert; id comes last to match the
   * final placeholder in WHERE.
   */
  suspend fun update(
    name: String,
    description: String,
    languageSrc: String,
    type: Long,
    version: Long,
    installationFinished: Long,
    id: Long,
  ) {
    val result = driver.execute(
      identifier = 2021172814,
      sql = """
        UPDATE quataLioInfo
        SET name = ?, description = ?, languageSrc = ?, type = ?, version = ?, installationFinished = ?
        WHERE id = ?
        """.trimIndent(),
      parameters = 7,
    ) {
      bindUpdateStatement(name, description, languageSrc, type, version, installationFinished, id, this)
    }
    result.await()
    notifyQueries(2021172814) { emit ->
      notifyAfterUpdate(emit)
    }
  }

  companion object {
    /**
     * Indices are zero-based and follow the placeholder order of the INSERT column list; swapping
     * two String binds would store values in the wrong columns with no type error.
     */
    private fun bindInsertStatement(
      name: String,
      description: String,
      languageSrc: String,
      url: String,
      type: Long,
      version: Long,
      installationFinished: Long,
      statement: SqlPreparedStatement,
    ) {
      statement.bindString(0, name)
      statement.bindString(1, description)
      statement.bindString(2, languageSrc)
      statement.bindString(3, url)
      statement.bindLong(4, type)
      statement.bindLong(5, version)
      statement.bindLong(6, installationFinished)
    }

    private fun notifyAfterInsert(emit: (String) -> Unit) = run {
      emit("quataLioInfo")
    }

    private fun bindDeleteIdStatement(id: Long, statement: SqlPreparedStatement) {
      statement.bindLong(0, id)
    }

    private fun notifyAfterDeleteById(emit: (String) -> Unit) = run {
      emit("quataLioInfo")
    }

    private fun bindDeleteLanguageStatement(languageSrc: String, statement: SqlPreparedStatement) {
      statement.bindString(0, languageSrc)
    }

    private fun notifyAfterDeleteByLanguage(emit: (String) -> Unit) = run {
      emit("quataLioInfo")
    }

    /**
     * Indices 0 to 5 fill the SET placeholders and index 6 fills the WHERE id.
     */
    private fun bindUpdateStatement(
      name: String,
      description: String,
      languageSrc: String,
      type: Long,
      version: Long,
      installationFinished: Long,
      id: Long,
      statement: SqlPreparedStatement,
    ) {
      statement.bindString(0, name)
      statement.bindString(1, description)
      statement.bindString(2, languageSrc)
      statement.bindLong(3, type)
      statement.bindLong(4, version)
      statement.bindLong(5, installationFinished)
      statement.bindLong(6, id)
    }

    private fun notifyAfterUpdate(emit: (String) -> Unit) = run {
      emit("quataLioInfo")
    }

    /**
     * Throws NullPointerException when the id column is NULL.
     */
    private fun mapId(cursor: SqlCursor) =  run {
      val id = cursor.getLong(0)
      id!!
    }

    private fun createQuataLioInfo(
      id: Long,
      name: String,
      description: String,
      languageSrc: String,
      url: String,
      type: Long,
      version: Long,
      installationFinished: Long,
    ) = QuataLioInfo(id = id, name = name, description = description, languageSrc = languageSrc, url = url, type = type, version = version, installationFinished = installationFinished)

    private fun createQuataLioInfoFromRow(
      id: Long,
      name: String,
      description: String,
      languageSrc: String,
      url: String,
      type: Long,
      version: Long,
      installationFinished: Long,
    ) = QuataLioInfo(id = id, name = name, description = description, languageSrc = languageSrc, url = url, type = type, version = version, installationFinished = installationFinished)

    /**
     * Throws NullPointerException if the driver returns NULL for the row id.
     */
    private fun mapLastInsertedRowId(cursor: SqlCursor) =  run {
      val rowId = cursor.getLong(0)
      rowId!!
    }
  }
}

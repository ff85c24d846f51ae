package app.sync

import app.cash.sqldelight.Query
import app.cash.sqldelight.SuspendingTransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * The queries of WordList.sq that the app calls. The WordList key is (dictForm, secondary,
 * partOfSpeech, language); knownStatus is stored as TEXT through the adapter.
 */
class WordListQueries(
  driver: SqlDriver,
  private val WordListAdapter: WordRecord.KnownStatusAdapter,
) : SuspendingTransacterImpl(driver) {
  /**
   * Inserts a word, or updates the stored row when the incoming mod or del is newer. The update
   * leaves the stored knownStatus as it is.
   */
  suspend fun upsertWordKeepingStatus(
    dictForm: String,
    secondary: String,
    partOfSpeech: String,
    language: String,
    mod: Long,
    serverMod: Long,
    del: Long,
    knownStatus: KnownStatus,
    hasCard: Long,
    tracked: Long,
    created: Long,
    isModern: Long,
  ) {
    driver.execute(-1297562371, """
        |INSERT INTO WordList(dictForm, secondary, partOfSpeech, language, mod, serverMod, del, knownStatus, hasCard, tracked, created, isModern)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        |ON CONFLICT(dictForm, secondary, partOfSpeech, language) DO UPDATE SET
        |mod = ?, serverMod = ?, del = ?, hasCard = ?, tracked = ?, created = ?, isModern = ?
        |WHERE ? > mod OR ? > del
        """.trimMargin(), 21) {
      bindString(0, dictForm)
      bindString(1, secondary)
      bindString(2, partOfSpeech)
      bindString(3, language)
      bindLong(4, mod)
      bindLong(5, serverMod)
      bindLong(6, del)
      bindString(7, WordListAdapter.knownStatusAdapter.encode(knownStatus))
      bindLong(8, hasCard)
      bindLong(9, tracked)
      bindLong(10, created)
      bindLong(11, isModern)
      bindLong(12, mod)
      bindLong(13, serverMod)
      bindLong(14, del)
      bindLong(15, hasCard)
      bindLong(16, tracked)
      bindLong(17, created)
      bindLong(18, isModern)
      bindLong(19, mod)
      bindLong(20, del)
    }.await()
    notifyQueries(-1297562371) { emit ->
      emit("WordList")
    }
  }

  /**
   * Clears the upload mark of a pushed word, unless its serverMod changed since it was read.
   */
  suspend fun markSynced(
    dictForm: String,
    serverMod: Long,
    secondary: String,
    partOfSpeech: String,
    language: String,
  ) {
    driver.execute(1840155796, """
        |UPDATE WordList
        |SET serverMod = 0
        |WHERE dictForm = ? AND serverMod = ? AND secondary = ? AND partOfSpeech = ? AND language = ?
        """.trimMargin(), 5) {
      bindString(0, dictForm)
      bindLong(1, serverMod)
      bindString(2, secondary)
      bindString(3, partOfSpeech)
      bindString(4, language)
    }.await()
    notifyQueries(1840155796) { emit ->
      emit("WordList")
    }
  }

  /** The stored row of one word, if any. */
  fun selectByKey(dictForm: String, secondary: String, partOfSpeech: String, language: String): Query<WordRecord> =
    WordListQuery("selectByKey", "WHERE dictForm = ? AND secondary = ? AND partOfSpeech = ? AND language = ?", 4) {
      bindString(0, dictForm); bindString(1, secondary); bindString(2, partOfSpeech); bindString(3, language)
    }

  /** The words changed or deleted after since (mod > since OR del > since), for the sync. */
  fun selectChangedAfter(since: Long): Query<WordRecord> =
    WordListQuery("selectChangedAfter", "WHERE mod > ? OR del > ?", 2) { bindLong(0, since); bindLong(1, since) }

  /** A language's words kept from before parts of speech were stored (isModern = 0), deleted ones too. */
  fun selectLegacyByLanguage(language: String): Query<WordRecord> =
    WordListQuery("selectLegacyByLanguage", "WHERE language = ? AND isModern = 0", 1) { bindString(0, language) }

  /** Deletes a language's live legacy words (isModern = 0) and queues the deletions for upload. */
  suspend fun deleteLegacyByLanguage(del: Long, language: String) {
    driver.execute(-1_506_337_291,
        "UPDATE WordList SET del = ?, serverMod = -1 WHERE language = ? AND isModern = 0 AND del = 0", 2) {
      bindLong(0, del)
      bindString(1, language)
    }.await()
    notifyQueries(-1_506_337_291) { emit ->
      emit("WordList")
    }
  }

  /** The words waiting for upload (serverMod = -1). */
  fun selectToUpload(): Query<WordRecord> = WordListQuery("selectToUpload", "WHERE serverMod = -1", 0) { }

  /** Sets a stored word's known status and flags, marking it for upload. */
  suspend fun updateStatus(knownStatus: KnownStatus, mod: Long, hasCard: Long, tracked: Long, dictForm: String,
      secondary: String, partOfSpeech: String, language: String) {
    driver.execute(null, """
        |UPDATE WordList SET knownStatus = ?, mod = ?, serverMod = -1, hasCard = ?, tracked = ?
        |WHERE dictForm = ? AND secondary = ? AND partOfSpeech = ? AND language = ?
        """.trimMargin(), 8) {
      bindString(0, WordListAdapter.knownStatusAdapter.encode(knownStatus))
      bindLong(1, mod); bindLong(2, hasCard); bindLong(3, tracked)
      bindString(4, dictForm); bindString(5, secondary); bindString(6, partOfSpeech); bindString(7, language)
    }.await()
    notifyQueries(1212396311) { emit -> emit("WordList") }
  }

  private inner class WordListQuery(
    private val label: String,
    private val where: String,
    private val parameters: Int,
    private val binder: SqlPreparedStatement.() -> Unit,
  ) : Query<WordRecord>({ cursor -> readWord(cursor) }) {
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(null,
        "SELECT dictForm, secondary, partOfSpeech, language, mod, serverMod, del, knownStatus, hasCard, tracked, created, isModern FROM WordList $where",
        mapper, parameters, binder)

    override fun addListener(listener: Query.Listener) = driver.addListener("WordList", listener = listener)

    override fun removeListener(listener: Query.Listener) = driver.removeListener("WordList", listener = listener)

    override fun toString(): String = "WordList.sq:$label"
  }

  private fun readWord(cursor: SqlCursor) = WordRecord(cursor.getString(0)!!, cursor.getString(1)!!, cursor.getString(2)!!,
    cursor.getString(3)!!, cursor.getLong(4)!!, cursor.getLong(5)!!, cursor.getLong(6)!!,
    WordListAdapter.knownStatusAdapter.decode(cursor.getString(7)!!), cursor.getLong(8)!!, cursor.getLong(9)!!,
    cursor.getLong(10)!!, cursor.getLong(11)!!)
}

package app.sync

import app.cash.sqldelight.SuspendingTransacterImpl
import app.cash.sqldelight.db.SqlDriver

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
  ) {
    driver.execute(1840155796, """
        |UPDATE WordList
        |SET serverMod = 0
        |WHERE dictForm = ? AND serverMod = ? AND secondary = ? AND partOfSpeech = ?
        """.trimMargin(), 4) {
      bindString(0, dictForm)
      bindLong(1, serverMod)
      bindString(2, secondary)
      bindString(3, partOfSpeech)
    }.await()
    notifyQueries(1840155796) { emit ->
      emit("WordList")
    }
  }
}

package app.sync

import app.cash.sqldelight.Query
import app.cash.sqldelight.SuspendingTransacterImpl
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement
import kotlin.jvm.functions.Function8
import kotlin.jvm.functions.FunctionN

/**
 * Every write method executes one statement, awaits it, then notifies listeners of the card table
 * under the same identifier as the statement.
 */
public class CardQueries(
  driver: SqlDriver,
) : SuspendingTransacterImpl(driver) {
  /**
   * Inserts a card or updates it when the id already exists. A new row starts with del 0, zeroed
   * scheduling and review counters and factor 2.5. The update branch leaves those columns alone,
   * so on an existing id review history and a set del flag survive.
   */
  public suspend fun insertCard(
    id: Long?,
    mod: Long,
    serverMod: Long,
    deckId: Long,
    cardTypeId: Long,
    created: Long,
    primaryField: String?,
    secondaryField: String?,
    fields: String?,
    words: String?,
    pos: Long,
    lessonId: Long?,
    seedMod: Long,
    seedDel: Long,
    isSample: Long,
    replacementCardId: Long,
  ): Unit {
    // The 31 parameters are 16 for VALUES plus 15 for the update; id is bound only once because
    // the update never rewrites it. Adding a column means extending both lists and both index
    // ranges.
    driver.execute(identifier = 2074907356, sql = """
        |INSERT INTO card(
        |    id, mod, serverMod, del, deckId, cardTypeId, created, primaryField, secondaryField, fields, words, due, balancedDue,
        |    interval, factor, lastReview, reviewCount, passCount, failCount, lapseCount, pos, lessonId, seedMod, seedDel, notes,
        |    isSample, replacementCardId
        |)
        |VALUES (
        |    ?, ?, ?, 0, ?, ?, ?,
        |    ?, ?, ?, ?,
        |    0, 0, 0, 2.5, 0, 0, 0, 0, 0,
        |    ?, ?, ?, ?, "", ?, ?
        |)
        |ON CONFLICT(id) DO UPDATE SET
        |    mod = ?, serverMod = ?, deckId = ?, cardTypeId = ?, created = ?, primaryField = ?,
        |    secondaryField = ?, fields = ?, words = ?, pos = ?, lessonId = ?,
        |    seedMod = ?, seedDel = ?, isSample = ?, replacementCardId = ?
        """.trimMargin(), parameters = 31, binders = {
            // Indices 0-15 fill the VALUES list, 16-30 the ON CONFLICT update.
            bindLong(0, id)
            bindLong(1, mod)
            bindLong(2, serverMod)
            bindLong(3, deckId)
            bindLong(4, cardTypeId)
            bindLong(5, created)
            bindString(6, primaryField)
            bindString(7, secondaryField)
            bindString(8, fields)
            bindString(9, words)
            bindLong(10, pos)
            bindLong(11, lessonId)
            bindLong(12, seedMod)
            bindLong(13, seedDel)
            bindLong(14, isSample)
            bindLong(15, replacementCardId)
            bindLong(16, mod)
            bindLong(17, serverMod)
            bindLong(18, deckId)
            bindLong(19, cardTypeId)
            bindLong(20, created)
            bindString(21, primaryField)
            bindString(22, secondaryField)
            bindString(23, fields)
            bindString(24, words)
            bindLong(25, pos)
            bindLong(26, lessonId)
            bindLong(27, seedMod)
            bindLong(28, seedDel)
            bindLong(29, isSample)
            bindLong(30, replacementCardId)
        }).await()
    // Runs only after the write has been awaited, so queries on the card table re-run against
    // committed data. It fires even when the statement changed no row.
    notifyQueries(2074907356) { emit ->
      emit("card")
    }
  }

  public suspend fun updateCardType(
    mod: Long,
    cardTypeId: Long,
    id: Long,
  ): Unit {
    // serverMod is forced to -1 whatever the caller passes for mod. setDeckDeleted and
    // restoreOrphanedCards write the same -1.
    driver.execute(identifier = -1547987172, sql = """
        |UPDATE card
        |SET mod = ?,
        |    cardTypeId = ?,
        |    serverMod = -1
        |WHERE id = ?
        """.trimMargin(), parameters = 3, binders = {
            bindLong(0, mod)
            bindLong(1, cardTypeId)
            bindLong(2, id)
        }).await()
    notifyQueries(-1547987172) { emit ->
      emit("card")
    }
  }

  public suspend fun setDeckDeleted(del: Long, deckId: Long): Unit {
    // No del filter, so every card of the deck is rewritten, including cards whose del already
    // equals the new value. Each one gets serverMod -1.
    driver.execute(identifier = -840441391, sql = """
        |UPDATE card
        |SET del = ?, serverMod = -1
        |WHERE deckId = ?
        """.trimMargin(), parameters = 2, binders = {
            bindLong(0, del)
            bindLong(1, deckId)
        }).await()
    notifyQueries(-840441391) { emit ->
      emit("card")
    }
  }

  // Sets del on live cards whose deck is missing or deleted.
  public suspend fun restoreOrphanedCards(del: Long): Unit {
    // The del = 0 guard leaves already flagged cards untouched, so their serverMod is not reset.
    // By SQL rules, a NULL id in deck makes NOT IN match nothing. In that case only cards in decks
    // with del != 0 are caught.
    driver.execute(identifier = 1225335262, sql = """
        |UPDATE card
        |SET del = ?, serverMod = -1
        |WHERE del = 0
        |  AND (
        |    deckId NOT IN (
        |      SELECT id FROM deck
        |    ) OR deckId IN (
        |      SELECT id FROM deck WHERE del != 0
        |    )
        |)
        """.trimMargin(), parameters = 1, binders = {
            bindLong(0, del)
        }).await()
    notifyQueries(1225335262) { emit ->
      emit("card")
    }
  }

  /**
   * Each row yields one non-null Long, read by readPosition.
   */
  public fun queryDeckIds(deckId: Long): Query<Long> =
      NewCountForDeckFreeTrialOnlyAccessQuery(deckId, ::readPosition)

  public fun queryCardIdsByPair(first: Long, second: Long): Query<Long> =
      DueCountForDeckQuery(first, second, ::readTotal)

  /**
   * The mapper receives the first two columns of each row, both read as non-null.
   */
  public fun <T : Any> queryCardKeysMapped(
    first: Long,
    second: Long,
    mapper: (Long, Long) -> T,
  ): Query<T> {

      return queryCardKeysMapperQuery(first, second) { cursor ->
        mapPair(mapper, cursor)
      }
    }

  public fun queryCardKeysOnly(first: Long, second: Long): Query<CardKey> =
      queryCardKeysMapped(first, second, ::newPairRow)

  public fun selectCardsByPair(first: Long, second: Long): Query<Any> =
      selectCardsByPair(first, second, PairedCardRowFactory)

  public fun <T : Any> selectCardsByPair(
    first: Long,
    second: Long,
    mapper: FunctionN<T>,
  ): Query<T> = SelectCardsByPairQuery(first, second) { cursor ->
    mapPairedCardRow(mapper, cursor)
  }

  /**
   * The three strings and both collections are passed through unchanged. Any handling of empty
   * collections happens inside CountCardsInScopeQuery.
   */
  public fun countCardsInScope(
    scopeId: Long,
    primaryQuery: String,
    secondaryQuery: String,
    query: String,
    deckIds: Collection<Long>,
    typeIds: Collection<Long>,
  ): Query<Long> = CountCardsInScopeQuery(scopeId, primaryQuery, secondaryQuery, query, deckIds, typeIds,
      ::readCount)

  public fun <T : Any> findCards(
    primaryQuery: String,
    secondaryQuery: String,
    query: String,
    deckIds: Collection<Long>,
    typeIds: Collection<Long>,
    rangeStart: Long?,
    rangeEnd: Long?,
    limit: Long,
    offset: Long,
    mapper: Function8<Any?, Any?, Any?, Any?, Any?, Any?, Any?, Any?, T>,
  ): Query<T> = FindCardsQuery(primaryQuery, secondaryQuery, query, deckIds, typeIds, rangeStart, rangeEnd,
      limit, offset) { cursor ->
    mapFoundCard(mapper, cursor)
  }

  public fun <T : Any> searchCards(
    primaryQuery: String,
    secondaryQuery: String,
    query: String,
    deckIds: Collection<Long>,
    typeIds: Collection<Long>,
    rangeStart: Long?,
    rangeEnd: Long?,
    limit: Long,
    offset: Long,
    mapper: Function8<Any?, Any?, Any?, Any?, Any?, Any?, Any?, Any?, T>,
  ): Query<T> = SearchCardsQuery(primaryQuery, secondaryQuery, query, deckIds, typeIds, rangeStart, rangeEnd,
      limit, offset) { cursor ->
    mapSearchedCard(mapper, cursor)
  }

  public fun selectCardsByKey(key: Long): Query<Any> = selectCardsByKey(key, KeyedCardRowFactory)

  public fun <T : Any> selectCardsByKey(key: Long, mapper: FunctionN<T>): Query<T> =
      SelectCardsByKeyQuery(key) { cursor ->
    mapKeyedCardRow(mapper, cursor)
  }

  public fun <T : Any> lookUpCards(
    primaryQuery: String,
    secondaryQuery: String,
    query: String,
    deckIds: Collection<Long>,
    typeIds: Collection<Long>,
    rangeStart: Long?,
    rangeEnd: Long?,
    limit: Long,
    offset: Long,
    mapper: Function8<Any?, Any?, Any?, Any?, Any?, Any?, Any?, Any?, T>,
  ): Query<T> = LookUpCardsQuery(primaryQuery, secondaryQuery, query, deckIds, typeIds, rangeStart, rangeEnd,
      limit, offset) { cursor ->
    mapLookedUpCard(mapper, cursor)
  }

  public fun dueForDeckCourse(first: Long, second: Long): Query<DueForDeckCourse> =
      dueForDeckCourse(first, second, ::newQuadRow)

  /**
   * Yields one Long per matching row. An unknown id gives an empty result rather than an error.
   */
  public fun selectKey(id: Long): Query<Long> = SelectKeyQuery(id, ::readKey)

  public fun <T : Any> searchCardsInScope(
    scopeId: Long,
    primaryQuery: String,
    secondaryQuery: String,
    query: String,
    deckIds: Collection<Long>,
    typeIds: Collection<Long>,
    rangeStart: Long?,
    rangeEnd: Long?,
    limit: Long,
    offset: Long,
    mapper: Function8<Any?, Any?, Any?, Any?, Any?, Any?, Any?, Any?, T>,
  ): Query<T> = SearchCardsInScopeQuery(scopeId, primaryQuery, secondaryQuery, query, deckIds, typeIds,
      rangeStart, rangeEnd, limit, offset) { cursor ->
    mapSearchedScopedCard(mapper, cursor)
  }

  /**
   * The third column is the only one that may be null. The other three are read with !!, so a NULL
   * there throws.
   */
  public fun <T : Any> dueForDeckCourse(
    first: Long,
    second: Long,
    mapper: (Long, Long, Long?, Long) -> T,
  ): Query<T> = DueForDeckCourseQuery(first, second) { cursor ->
    mapQuad(mapper, cursor)
  }

  public fun selectOwnerId(id: Long): Query<Long> = SelectOwnerIdQuery(id, ::readOwnerId)

  public fun <T : Any> findCardsInScope(
    scopeId: Long,
    primaryQuery: String,
    secondaryQuery: String,
    query: String,
    deckIds: Collection<Long>,
    typeIds: Collection<Long>,
    rangeStart: Long?,
    rangeEnd: Long?,
    limit: Long,
    offset: Long,
    mapper: Function8<Any?, Any?, Any?, Any?, Any?, Any?, Any?, Any?, T>,
  ): Query<T> = FindCardsInScopeQuery(scopeId, primaryQuery, secondaryQuery, query, deckIds, typeIds,
      rangeStart, rangeEnd, limit, offset) { cursor ->
    mapFoundScopedCard(mapper, cursor)
  }

  public fun selectSortOrder(primaryField: String, secondaryField: String): Query<Long> =
      SelectSortOrderQuery(primaryField, secondaryField, ::readSortOrder)

  public fun selectCardRows(key: Long): Query<Any> = selectCardRows(key, SelectedCardRowFactory)

  public fun selectVersion(id: Long): Query<Long> = SelectVersionQuery(id, ::readVersion)

  public fun <T : Any> selectCardRows(key: Long, mapper: FunctionN<T>): Query<T> =
      SelectCardRowsQuery(key) { cursor ->
    mapSelectedCardRow(mapper, cursor)
  }

  // Column 21 is the only nullable column of the row.
  private fun <T : Any> mapCardRow(mapper: FunctionN<T>, cursor: SqlCursor): T = mapper.invoke(
    cursor.getLong(0)!!,
    cursor.getLong(1)!!,
    cursor.getLong(2)!!,
    cursor.getLong(3)!!,
    cursor.getLong(4)!!,
    cursor.getLong(5)!!,
    cursor.getLong(6)!!,
    cursor.getString(7)!!,
    cursor.getString(8)!!,
    cursor.getString(9)!!,
    cursor.getString(10)!!,
    cursor.getLong(11)!!,
    cursor.getLong(12)!!,
    cursor.getDouble(13)!!,
    cursor.getDouble(14)!!,
    cursor.getLong(15)!!,
    cursor.getLong(16)!!,
    cursor.getLong(17)!!,
    cursor.getLong(18)!!,
    cursor.getLong(19)!!,
    cursor.getLong(20)!!,
    cursor.getLong(21),
    cursor.getLong(22)!!,
    cursor.getString(23)!!,
    cursor.getLong(24)!!,
    cursor.getLong(25)!!,
    cursor.getLong(26)!!,
    cursor.getLong(27)!!,
  )

  private fun bindIdPair(first: Long, second: Long, statement: SqlPreparedStatement) {
    statement.bindLong(0, first)
    statement.bindLong(1, second)
  }

  private fun emitCardTable(emit: (String) -> Unit) {
    emit("card")
  }

  /**
   * Throws on a NULL in the first column instead of returning null.
   */
  private fun readLong(cursor: SqlCursor): Long = cursor.getLong(0)!!

  /**
   * Throws on a NULL in the first column instead of returning null.
   */
  private fun readFlag(cursor: SqlCursor): Boolean = cursor.getBoolean(0)!!

  private fun bindTwoIds(first: Long, second: Long, statement: SqlPreparedStatement) {
    statement.bindLong(0, first)
    statement.bindLong(1, second)
  }

  private fun readLongResult(cursor: SqlCursor): Long = cursor.getLong(0)!!

  private fun readSingleLong(cursor: SqlCursor): Long = cursor.getLong(0)!!

  private fun emitCardTableChange(emit: (String) -> Unit) {
    emit("card")
  }
}

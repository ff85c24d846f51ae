package app.sync

import app.cash.sqldelight.Query
import app.cash.sqldelight.SuspendingTransacterImpl
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Uses SQLDelight
 */
class CardQueries(driver: SqlDriver) : SuspendingTransacterImpl(driver) {
   /**
    * Writes a card from sync data, either inserting it or overwriting the existing row with the
    * same id. Runs inside a transaction. Observers are notified only after the transaction block
    * returns.
    */
   suspend fun upsertCard(
    id: Long,
    mod: Long,
    serverMod: Long,
    del: Long,
    deckId: Long,
    cardTypeId: Long,
    created: Long,
    primaryField: String,
    secondaryField: String,
    fields: String,
    words: String,
    due: Long,
    balancedDue: Long,
    interval: Double,
    factor: Double,
    lastReview: Long,
    reviewCount: Long,
    passCount: Long,
    failCount: Long,
    lapseCount: Long,
    pos: Long,
    lessonId: Long?,
    seedMod: Long,
    seedDel: Long,
    notes: String,
    suspended: Long,
    isSample: Long,
    replacementCardId: Long
  ) {
    // If the WHERE clause of the DO UPDATE is false, SQLite leaves the existing row untouched and
    // raises no error. A stale incoming card is therefore dropped silently.
    transaction {
      // The statement has 59 placeholders: 28 for VALUES, 28 for the SET list and 3 for the WHERE
      // clause. Indices 0-27 bind the insert, 28-55 the update and 56-58 the guard.
      driver.execute(
          identifier = 150875147,
          sql = """INSERT INTO card(
              |    id, mod, serverMod, del, deckId, cardTypeId, created,
              |    primaryField, secondaryField, fields, words, due,
              |    balancedDue, interval, factor, lastReview, reviewCount,
              |    passCount, failCount, lapseCount, pos, lessonId, seedMod,
              |    seedDel, notes, suspended, isSample, replacementCardId
              |)
              |VALUES (
              |    ?, ?, ?, ?, ?, ?, ?,
              |    ?, ?, ?, ?, ?,
              |    ?, ?, ?, ?, ?,
              |    ?, ?, ?, ?, ?, ?,
              |    ?, ?, ?, ?, ?
              |)
              |ON CONFLICT(id) DO UPDATE SET
              |    id = ?, mod = ?, serverMod = ?, del = ?, deckId = ?, cardTypeId = ?, created = ?,
              |    primaryField = ?, secondaryField = ?, fields = ?, words = ?, due = ?,
              |    balancedDue = ?, interval = ?, factor = ?, lastReview = ?, reviewCount = ?,
              |    passCount = ?, failCount = ?, lapseCount = ?, pos = ?, lessonId = ?,
              |    notes = ?, seedMod = ?, seedDel = ?, suspended = ?, isSample = ?, replacementCardId = ?
              |WHERE ? > mod OR (? > del AND ? > mod)""".trimMargin(),
          parameters = 59
      ) {
        // Each index must match the position of its placeholder in the SQL text. Reordering a
        // column list without reordering these binds would write values into the wrong columns.
        bindLong(0, id)
        bindLong(1, mod)
        bindLong(2, serverMod)
        bindLong(3, del)
        bindLong(4, deckId)
        bindLong(5, cardTypeId)
        bindLong(6, created)
        bindString(7, primaryField)
        bindString(8, secondaryField)
        bindString(9, fields)
        bindString(10, words)
        bindLong(11, due)
        bindLong(12, balancedDue)
        bindDouble(13, interval)
        bindDouble(14, factor)
        bindLong(15, lastReview)
        bindLong(16, reviewCount)
        bindLong(17, passCount)
        bindLong(18, failCount)
        bindLong(19, lapseCount)
        bindLong(20, pos)
        // lessonId may be null, in which case SQL NULL is stored.
        bindLong(21, lessonId)
        bindLong(22, seedMod)
        bindLong(23, seedDel)
        bindString(24, notes)
        bindLong(25, suspended)
        bindLong(26, isSample)
        bindLong(27, replacementCardId)
        bindLong(28, id)
        bindLong(29, mod)
        bindLong(30, serverMod)
        bindLong(31, del)
        bindLong(32, deckId)
        bindLong(33, cardTypeId)
        bindLong(34, created)
        bindString(35, primaryField)
        bindString(36, secondaryField)
        bindString(37, fields)
        bindString(38, words)
        bindLong(39, due)
        bindLong(40, balancedDue)
        bindDouble(41, interval)
        bindDouble(42, factor)
        bindLong(43, lastReview)
        bindLong(44, reviewCount)
        bindLong(45, passCount)
        bindLong(46, failCount)
        bindLong(47, lapseCount)
        bindLong(48, pos)
        bindLong(49, lessonId)
        // The SET list places notes before seedMod and seedDel, unlike the insert column list, so
        // indices 50-52 follow that order: notes, seedMod, seedDel.
        bindString(50, notes)
        bindLong(51, seedMod)
        bindLong(52, seedDel)
        bindLong(53, suspended)
        bindLong(54, isSample)
        bindLong(55, replacementCardId)
        // Binds the incoming mod for the first guard term. The update applies when it is greater
        // than the stored mod.
        bindLong(56, mod)
        bindLong(57, del)
        bindLong(58, del)
      }.await()
    }
    notifyQueries(1188982490) { emitCardName4(it) }
  }

    /**
     * Inserts a new local card. Review state starts empty (due, interval, counts and lastReview
     * are 0), factor starts at 2.5, notes is an empty string, del is 0, and serverMod is -1. The
     * same -1 is written by markCardDeleted and cleared to 0 by clearServerMod.
     */
    suspend fun insertCard(
    id: Long?,
    mod: Long,
    deckId: Long,
    cardTypeId: Long,
    created: Long,
    primaryField: String,
    secondaryField: String,
    fields: String,
    words: String,
    pos: Long,
    lessonId: Long?
  ) {
    driver.execute(
        identifier = -71632170,
        sql = """INSERT INTO card(
            |    id, mod, serverMod, del, deckId, cardTypeId, created, primaryField, secondaryField, fields, words,
            |    due, balancedDue, interval, factor, lastReview, reviewCount, passCount, failCount, lapseCount, pos, lessonId, seedMod, seedDel, notes
            |)
            |VALUES (
            |    ?, ?, -1, 0, ?, ?, ?, ?, ?, ?, ?,
            |    0, 0, 0, 2.5, 0, 0, 0, 0, 0, ?, ?, 0, 0, ""
            |)""".trimMargin(),
        parameters = 11
    ) {
      // id may be null and is then bound as SQL NULL.
      bindLong(0, id)
      bindLong(1, mod)
      bindLong(2, deckId)
      bindLong(3, cardTypeId)
      bindLong(4, created)
      bindString(5, primaryField)
      bindString(6, secondaryField)
      bindString(7, fields)
      bindString(8, words)
      bindLong(9, pos)
      bindLong(10, lessonId)
    }.await()
    notifyQueries(-71632170) { emitCardName6(it) }
  }

    fun selectFieldsAndNoteTypeIdByCardId(cardId: Long): Query<String> {
    val mapper = { cursor: SqlCursor -> cursor.getString(0)!! }
    return GetDeckLanguageByCardIdQuery(cardId, mapper)
  }

    fun <T : Any> queryCardsMapped(
    query: String,
    deckIds: Collection<Long>,
    params: Long,
    primaryQuery: String,
    secondaryQuery: String,
    typeIds: Collection<Long>,
    extraFilter: Long?,
    windowTitleText: Long?,
    limit: Long,
    tokenPosGetEdits: Long,
    mapper: (
      Long,
      String,
      String,
      String,
      String,
      Long,
      String?,
      Long?,
      Long?,
      Long,
      Double
    ) -> T
  ): Query<T> {
    // Columns 6, 7 and 8 may be NULL and are passed on as nullable. Every other column is forced
    // non-null with !!, so a NULL there throws when the row is mapped.
    val mapper1 = { cursor: SqlCursor -> mapper(
            cursor.getLong(0)!!,
            cursor.getString(1)!!,
            cursor.getString(2)!!,
            cursor.getString(3)!!,
            cursor.getString(4)!!,
            cursor.getLong(5)!!,
            cursor.getString(6),
            cursor.getLong(7),
            cursor.getLong(8),
            cursor.getLong(9)!!,
            cursor.getDouble(10)!!
          ) }
    return SearchAllQuery(query, deckIds, params, primaryQuery, secondaryQuery, typeIds,
        extraFilter, windowTitleText, limit, tokenPosGetEdits, mapper1)
  }

    /**
     * Like insertCard, but the caller supplies due, balancedDue and interval, and pos is fixed at
     * 0. lessonId is not in the column list, so that column gets the table's default.
     */
    suspend fun insertCardWithFactor(
    id: Long?,
    mod: Long,
    deckId: Long,
    cardTypeId: Long,
    created: Long,
    primaryField: String,
    secondaryField: String,
    fields: String,
    words: String,
    due: Long,
    balancedDue: Long,
    interval: Double
  ) {
    driver.execute(
        identifier = 1498636827,
        sql = """INSERT INTO card(
            |    id, mod, serverMod, del, deckId, cardTypeId, created, primaryField, secondaryField, fields, words,
            |    due, balancedDue, interval, factor, lastReview, reviewCount, passCount, failCount, lapseCount, pos, seedMod, seedDel, notes
            |)
            |VALUES (
            |    ?, ?, -1, 0, ?, ?, ?, ?, ?, ?, ?,
            |    ?, ?, ?, 2.5, 0, 0, 0, 0, 0, 0, 0, 0, ""
            |)""".trimMargin(),
        parameters = 12
    ) {
      bindLong(0, id)
      bindLong(1, mod)
      bindLong(2, deckId)
      bindLong(3, cardTypeId)
      bindLong(4, created)
      bindString(5, primaryField)
      bindString(6, secondaryField)
      bindString(7, fields)
      bindString(8, words)
      bindLong(9, due)
      bindLong(10, balancedDue)
      bindDouble(11, interval)
    }.await()
    notifyQueries(1498636827) { emitCardName7(it) }
  }

    /**
     * Skips any row whose del or seedDel is non-zero. Because the query watches the "card" table,
     * it re-runs after any write that notifies it.
     */
    fun selectFields(): Query<String> {
    val mapper = { cursor: SqlCursor -> cursor.getString(0)!! }
    // The first argument is the query identifier that SQLDelight uses to cache the statement and
    // to match notifications.
    return Query(-2083067868, arrayOf("card"), driver, "Card.sq", "getFields",
        "SELECT fields\nFROM card\nWHERE del = 0 AND seedDel = 0",
        mapper)
  }

    fun <T : Any> queryCardsByIds(
    primaryQuery: String,
    secondaryQuery: String,
    query: String,
    cardIds: Collection<Long>,
    deckIds: Collection<Long>,
    typeIds: Collection<Long>,
    isOptional: Long,
    controlInA: Long,
    mapper: (Long, String, String, String, String, Long, String?, Long?) -> T
  ): Query<T> {
    // Only columns 6 and 7 are nullable. The rest throw on NULL.
    val mapper1 = { cursor: SqlCursor -> mapper(
            cursor.getLong(0)!!,
            cursor.getString(1)!!,
            cursor.getString(2)!!,
            cursor.getString(3)!!,
            cursor.getString(4)!!,
            cursor.getLong(5)!!,
            cursor.getString(6),
            cursor.getLong(7)
          ) }
    return SearchByCardIdsQuery(primaryQuery, secondaryQuery, query, cardIds,
        deckIds, typeIds, isOptional, controlInA, mapper1)
  }

    fun queryCardsWithDefault(id: Long): Query<Any> = queryCardsWithMapper(id,
      CardSettingsFactoryI)

    fun queryCardsWithRange(mmax: Long, deck: Long, ticks: Long): Query<Any> =
      queryCardsWithTicks(mmax, deck, ticks) { first, second, value -> toRangeRow(first, second, value) }

    fun <T : Any> queryCardsWithMapper(id: Long, mapper: (Long, Long, Long, Long, Long, Long, Long,
      String, String, String, String, Long, Long, Double, Double, Long, Long, Long, Long, Long, Long,
      Long?, Long, Long, String, Long, Long, Long) -> T): Query<T> {
    // Column 21 is the only nullable column, matching the Long? in the mapper signature. Its
    // position matches lessonId in the upsert column order.
    val mapper1 = { cursor: SqlCursor -> mapper(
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
            cursor.getLong(23)!!,
            cursor.getString(24)!!,
            cursor.getLong(25)!!,
            cursor.getLong(26)!!,
            cursor.getLong(27)!!
          ) }
    return GetManyByDeckIdQuery(id, mapper1)
  }

    fun <T : Any> queryCardsByTypes(
    query: String,
    deckIds: Collection<Long>,
    deck: Long,
    primaryQuery: String,
    secondaryQuery: String,
    typeIds: Collection<Long>,
    mapper: (Long) -> T
  ): Query<T> {
    val mapper1 = { cursor: SqlCursor -> mapper(
            cursor.getLong(0)!!
          ) }
    return SearchCountAllQuery(query, deckIds, deck, primaryQuery, secondaryQuery,
        typeIds, mapper1)
  }

    fun <T : Any> queryCardsWithTicks(mmax: Long, deck: Long,
      ticks: Long, mapper: (Long, Long, Double) -> T): Query<T> {
    val mapper1 = { cursor: SqlCursor -> mapper(
            cursor.getLong(0)!!,
            cursor.getLong(1)!!,
            cursor.getDouble(2)!!
          ) }
    return CalcDataQuery(mmax, deck, ticks, mapper1)
  }

    /**
     * Resets serverMod to 0 for every listed id. Ids that do not exist are ignored.
     */
    suspend fun clearServerMod(ids: Collection<Long>) {
    // Builds one "?" placeholder per id, so the SQL text depends on ids.size.
    val idsIndexes = createArguments(count = ids.size)
    // The identifier is null because the SQL text changes with the number of ids, so no single
    // cached statement fits every call.
    driver.execute(
        identifier = null,
        sql = """
        |UPDATE card
        |SET serverMod = 0
        |WHERE id IN $idsIndexes
        """.trimMargin(),
        parameters = ids.size
    ) {
      // Placeholder i is bound to the i-th id in iteration order. The collection's order therefore
      // decides the binding order, but not the result.
      ids.forEachIndexed { index, ids_ ->
        bindLong(index, ids_)
      }
    }.await()
    notifyQueries(-749783413) { emitCardName8(it) }
  }

    fun selectTemplateIdByPosAndNoteType(
    primaryQuery: String,
    secondaryQuery: String,
    query: String,
    cardIds: Collection<Long>,
    deckIds: Collection<Long>,
    typeIds: Collection<Long>
  ): Query<Long> {
    val mapper = { cursor: SqlCursor -> cursor.getLong(0)!! }
    return SearchCountByCardIdsQuery(primaryQuery, secondaryQuery, query, cardIds, deckIds,
        typeIds, mapper)
  }

    fun selectCardsByNoteId(cardId: Long): Query<Any> =
      queryCardsWithLongMapper(cardId, CardSettingsFactoryB)

    fun selectDeckAndCardTypeName(
    primaryQuery: String,
    secondaryQuery: String,
    query: String,
    deckIds: Collection<Long>
  ): Query<Long> {
    val mapper = { cursor: SqlCursor -> cursor.getLong(0)!! }
    return SearchCountKnownQuery(primaryQuery, secondaryQuery, query, deckIds, mapper)
  }

    fun <T : Any> queryCardsWithLongMapper(cardId: Long, mapper: (Long, Long, Long, Long, Long, Long,
      Long, String, String, String, String, Long, Long, Double, Double, Long, Long, Long, Long, Long,
      Long, Long?, Long, Long, String, Long, Long, Long) -> T): Query<T> {
    val mapper1 = { cursor: SqlCursor -> mapper(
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
            cursor.getLong(23)!!,
            cursor.getString(24)!!,
            cursor.getLong(25)!!,
            cursor.getLong(26)!!,
            cursor.getLong(27)!!
          ) }
    return CardsForCourseQuery(cardId, mapper1)
  }

    /**
     * This is a soft delete. The row stays in the table with del set to the given value, and
     * serverMod becomes -1. selectFields and hasAnyActiveCard exclude the row only when del is
     * non-zero.
     */
    suspend fun markCardDeleted(del: Long, id: Long) {
    driver.execute(
        identifier = -736569933,
        sql = """UPDATE card
            |SET del = ?, serverMod = -1
            |WHERE id = ?""".trimMargin(),
        parameters = 2
    ) {
      bindLong(0, del)
      bindLong(1, id)
    }.await()
    notifyQueries(-736569933) { emitCardLabel(it) }
  }

    fun queryDueTimes(
    primaryQuery: String,
    secondaryQuery: String,
    query: String,
    deckIds: Collection<Long>
  ): Query<Long> {
    val mapper = { cursor: SqlCursor -> cursor.getLong(0)!! }
    return SearchCountLearningQuery(primaryQuery, secondaryQuery, query, deckIds, mapper)
  }

    /**
     * Emits true as soon as any row has both del = 0 and seedDel = 0. EXISTS always yields exactly
     * one row, so an empty table emits false rather than nothing.
     */
    fun hasAnyActiveCard(): Query<Boolean> {
    val mapper = { cursor: SqlCursor -> cursor.getBoolean(0)!! }
    return Query(-2056208250, arrayOf("card"), driver, "Card.sq",
        "checkIfAnyNonDelRowExists",
        "SELECT EXISTS(SELECT 1 FROM card WHERE del = 0 AND seedDel = 0)",
        mapper)
  }
}

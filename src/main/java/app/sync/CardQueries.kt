package app.sync

import app.cash.sqldelight.Query
import app.cash.sqldelight.SuspendingTransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * The queries of Card.sq over the card table (and the deck and lesson rows they join). Every write
 * method executes one statement, awaits it, then notifies listeners of the card table under the
 * same identifier as the statement. Each write or read passes a numeric identifier with its SQL,
 * and SQLDelight caches the prepared statement under it, so every statement needs its own distinct
 * value.
 */
@Suppress("UNCHECKED_CAST")
class CardQueries(driver: SqlDriver) : SuspendingTransacterImpl(driver) {
  /**
   * Adds a card with fresh scheduling state or, when a row with this id already exists, rewrites
   * only its content, deck, type, position, lesson, seed, sample and replacement columns. Because
   * due, balancedDue, interval, factor, lastReview, the review counters, del and notes are absent
   * from the update list, running this again for an existing card keeps its review history and its
   * deletion state.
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
    // In the VALUES list the literals give a new row del 0, factor 2.5, zero due, balancedDue,
    // interval, lastReview and counters, and an empty notes string; only 16 placeholders come from
    // the caller. serverMod is taken from the argument here, unlike most writes below, which force
    // it to -1.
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
    // Notifying only after await means listeners that re-run their queries already see the written
    // row.
    notifyQueries(2074907356) { emit ->
      emit("card")
    }
  }

  /**
   * Changes one card's type and stamps it with the given mod; the id is bound last because it
   * fills the WHERE clause after the two SET values.
   */
  public suspend fun updateCardType(
    mod: Long,
    cardTypeId: Long,
    id: Long,
  ): Unit {
    // Setting serverMod to -1 queues the row for upload: getCardsToUpload selects exactly the rows
    // with serverMod = -1, and clearServerMod sets them back to 0 once they are handled.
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

  /**
   * Writes del onto every card of one deck, whether or not a card was already deleted, and queues
   * each for upload; markCardsDeleted issues identical SQL.
   */
  public suspend fun setDeckDeleted(del: Long, deckId: Long): Unit {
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
    // Cards that already have a non-zero del are not touched. Example: with deck 7 holding del 5
    // and no deck 9 present, live cards in deck 7 and live cards in deck 9 both receive the bound
    // del and serverMod -1, while live cards of a live deck keep del 0.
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
   * Each row yields one non-null Long.
   */
  public fun queryDeckIds(deckId: Long): Query<Long> =
      NewCountForDeckFreeTrialOnlyAccessQuery(deckId) { cursor -> cursor.getLong(0)!! }

  /**
   * first is bound as the upper balancedDue limit and second as the deck id; the result is the
   * single COUNT(*) row of DueCountForDeckQuery rather than a list of card ids.
   */
  public fun queryCardIdsByPair(first: Long, second: Long): Query<Long> =
      DueCountForDeckQuery(first, second) { cursor -> cursor.getLong(0)!! }

  /**
   * Default form that builds a DueForDeckCourse from each row's id, lapseCount, lessonId and
   * isSample.
   */
  public fun dueForDeckCourse(first: Long, second: Long): Query<DueForDeckCourse> =
      dueForDeckCourse(first, second, ::DueForDeckCourse)

  /**
   * Selects cards of deck second with 0 < balancedDue <= first. Example with first 1000: a card
   * with balancedDue 0 is skipped, 1000 is returned, 1001 is skipped. Only lessonId, column 2,
   * reaches the mapper as nullable; the others throw on NULL through !!.
   */
  public fun <T : Any> dueForDeckCourse(
    first: Long,
    second: Long,
    mapper: (Long, Long, Long?, Long) -> T,
  ): Query<T> = DueForDeckCourseQuery(first, second) { cursor ->
    mapper(cursor.getLong(0)!!, cursor.getLong(1)!!, cursor.getLong(2), cursor.getLong(3)!!)
  }

  /**
   * Counts live cards with due = 0 in one deck; unlike queryDeckIds it does not require isSample =
   * 1, so its count includes the sample cards and any others.
   */
  public fun newCountForDeckFullAccess(deckId: Long): Query<Long> =
      NewCountForDeckFullAccessQuery(deckId) { cursor -> cursor.getLong(0)!! }

  /**
   * Counts due = 0 live cards whose lesson belongs to the given learningMaterialId; the inner join
   * drops cards with no matching lesson row, including those with a NULL lessonId.
   */
  public fun newCountForCourseFullAccess(learningMaterialId: Long): Query<Long> =
      NewCountForCourseFullAccessQuery(learningMaterialId) { cursor -> cursor.getLong(0)!! }

  /**
   * Same count as newCountForCourseFullAccess limited to rows with isSample = 1, so for the same
   * id its result is never larger.
   */
  public fun newCountForCourseFreeTrialOnlyAccess(learningMaterialId: Long): Query<Long> =
      NewCountForCourseFreeTrialOnlyAccessQuery(learningMaterialId) { cursor -> cursor.getLong(0)!! }

  /**
   * Returns full card rows with due = 0 and del = 0 for one learning material, ordered by
   * lesson.pos and then card.pos so cards come out in lesson order.
   */
  public fun newCardsForCourse(learningMaterialId: Long): Query<Card> =
      NewCardsForCourseQuery(learningMaterialId) { cursor -> mapCardRow(::Card, cursor) }

  /**
   * Returns full card rows of a learning material whose balancedDue lies in (0, dueMax], in lesson
   * order and then card order.
   */
  public fun dueCardsForCourse(dueMax: Long, courseId: Long): Query<Card> =
      DueCardsForCourseQuery(dueMax, courseId) { cursor -> mapCardRow(::Card, cursor) }

  /**
   * Returns the ids of live cards whose two fields equal the arguments exactly; the comparison is
   * =, so no wildcard matching happens, and zero, one or several rows can come back.
   */
  public fun selectSortOrder(primaryField: String, secondaryField: String): Query<Long> =
      FindIdByFieldsQuery(primaryField, secondaryField) { cursor -> cursor.getLong(0)!! }

  // Column 21 is the only nullable column of the row.
  private fun <T : Any> mapCardRow(mapper: (Long, Long, Long, Long, Long, Long, Long, String, String, String, String, Long, Long, Double, Double, Long, Long, Long, Long, Long, Long, Long?, Long, String, Long, Long, Long, Long) -> T, cursor: SqlCursor): T = mapper(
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

  private fun readLong(cursor: SqlCursor): Long = cursor.getLong(0)!!

  /**
   * getBoolean reads column 0 as a boolean; the !! throws if the column is NULL.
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

  // Builds the queries that count, fetch, update, delete and insert card rows.

    fun countReviews(deckId: Long): Query<Long> {
        // Returns one id row per new card (due = 0) that is live in the deck, so a caller wanting
        // a number must count the rows; the query re-runs on any card change.
        return NewForDeckQuery(deckId) { cursor -> cursor.getLong(0)!! }
    }

    /**
     * Unfiltered: deleted and seed-deleted rows are included, unlike getAllNoDeleted.
     */
    fun getAllCards(): Query<Card> {
        return getAllCards(::Card)
    }

    fun <T : Any> getAllCards(mapper: (Long, Long, Long, Long, Long, Long, Long, String, String, String, String, Long, Long, Double, Double, Long, Long, Long, Long, Long, Long, Long?, Long, String, Long, Long, Long, Long) -> T): Query<T> {
        // The SELECT places seedMod, notes and seedDel at positions 22, 23 and 24, the order
        // mapCardRow reads; changing either side alone would send the String notes into a Long
        // slot. With no arguments to bind, the plain Query constructor takes identifier, table
        // keys, driver, file name, label, SQL and mapper directly.
        return Query(
            identifier = 778010646,
            queryKeys = arrayOf("card"),
            driver = driver,
            fileName = "Card.sq",
            label = "getAll",
            query = "SELECT card.id, card.mod, card.serverMod, card.del, card.deckId, card.cardTypeId, " +
                "card.created, card.primaryField, card.secondaryField, card.fields, card.words, card.due, " +
                "card.balancedDue, card.interval, card.factor, card.lastReview, card.reviewCount, card.passCount, " +
                "card.failCount, card.lapseCount, card.pos, card.lessonId, card.seedMod, card.notes, card.seedDel, " +
                "card.suspended, card.isSample, card.replacementCardId\nFROM card",
            mapper = { cursor -> mapCardRow(mapper, cursor) }
        )
    }

    /**
     * Default form producing NewForDeckCourse from id, lessonId and isSample.
     */
    fun getMappedCards(deckId: Long): Query<NewForDeckCourse> {
        return getMappedCards(deckId, ::NewForDeckCourse)
    }

    /**
     * Moves one card to another deck and stamps mod; the id is bound last to fill WHERE id = ?,
     * and the moved card is queued for upload through serverMod -1.
     */
    suspend fun updateCardDeck(mod: Long, deckId: Long, id: Long) {
        val queryResult = driver.execute(
            identifier = 1936268571,
            sql = "UPDATE card\nSET mod = ?,\n    deckId = ?,\n    serverMod = -1\nWHERE id = ?",
            parameters = 3,
            binders = {
                bindLong(0, mod)
                bindLong(1, deckId)
                bindLong(2, id)
            }
        )
        queryResult.await()
        notifyQueries(
            1936268571
        ) { emit -> emit("card") }
    }

    /**
     * Rows come from NewForDeckCourseQuery: new live cards of the deck joined to their lesson,
     * ordered by lesson.pos and then card.pos.
     */
    fun <T : Any> getMappedCards(
        deckId: Long,
        mapper: (Long, Long?, Long) -> T
    ): Query<T> {
        // Columns 0 and 2 are forced non-null with !!, while column 1, lessonId, is passed through
        // as nullable.
        return NewForDeckCourseQuery(deckId) { cursor -> mapper(cursor.getLong(0)!!, cursor.getLong(1), cursor.getLong(2)!!) }
    }

    /**
     * Live cards only: both del and seedDel must be 0.
     */
    fun getAllNoDeleted(): Query<Card> {
        return getAllNoDeleted(::Card)
    }

    fun <T : Any> getAllNoDeleted(mapper: (Long, Long, Long, Long, Long, Long, Long, String, String, String, String, Long, Long, Double, Double, Long, Long, Long, Long, Long, Long, Long?, Long, String, Long, Long, Long, Long) -> T): Query<T> {
        return Query(
            identifier = 981419938,
            queryKeys = arrayOf("card"),
            driver = driver,
            fileName = "Card.sq",
            label = "getAllNoDeleted",
            query = "SELECT card.id, card.mod, card.serverMod, card.del, card.deckId, card.cardTypeId, " +
                "card.created, card.primaryField, card.secondaryField, card.fields, card.words, card.due, " +
                "card.balancedDue, card.interval, card.factor, card.lastReview, card.reviewCount, card.passCount, " +
                "card.failCount, card.lapseCount, card.pos, card.lessonId, card.seedMod, card.notes, card.seedDel, " +
                "card.suspended, card.isSample, card.replacementCardId\nFROM card WHERE del = 0 AND seedDel = 0",
            mapper = { cursor -> mapCardRow(mapper, cursor) }
        )
    }

    /**
     * Clears del on one card and queues it for upload; seedDel is left as is, so a card with
     * seedDel set stays hidden from every query here that requires seedDel = 0.
     */
    suspend fun undeleteCard(id: Long) {
        val queryResult = driver.execute(
            identifier = 46645178,
            sql = "UPDATE card\nSET del = 0, serverMod = -1\nWHERE id = ?",
            parameters = 1,
            binders = { bindLong(0, id) }
        )
        queryResult.await()
        notifyQueries(
            46645178
        ) { emit -> emit("card") }
    }

    /**
     * since becomes the inclusive lower bound on id, so only cards with id >= since, in the given
     * decks and with no lesson, are returned, newest id first. Example: limit 20 and offset 40
     * return the third page of 20 rows.
     */
    fun <T : Any> getCardsInDecks(
        since: Long,
        deckIds: Collection<Long>,
        limit: Long,
        offset: Long,
        mapper: (Long, Long, Double, String, String, Long?, Long, Long) -> T
    ): Query<T> {
        return RecentlyAddedQuery(since, deckIds, limit, offset) { cursor ->
            mapper(cursor.getLong(0)!!, cursor.getLong(1)!!, cursor.getDouble(2)!!, cursor.getString(3)!!,
                cursor.getString(4)!!, cursor.getLong(5), cursor.getLong(6)!!, cursor.getLong(7)!!)
        }
    }

    /**
     * Returns one id row per live card of the deck rather than a single count.
     */
    fun countModified(deckId: Long): Query<Long> {
        return CardIdsByDeckIdQuery(deckId) { cursor -> cursor.getLong(0)!! }
    }

    /**
     * Removes the row outright. Unlike markCardDeleted, no row is left with serverMod = -1, so
     * getCardsToUpload will not report this card afterwards.
     */
    suspend fun deleteCard(id: Long) {
        val queryResult = driver.execute(
            identifier = 1092767279,
            sql = "DELETE\nFROM card\nWHERE id = ?",
            parameters = 1,
            binders = { bindLong(0, id) }
        )
        queryResult.await()
        notifyQueries(
            1092767279
        ) { emit -> emit("card") }
    }

    /**
     * Clears del for all cards in the deck and queues them for upload; like undeleteCard it leaves
     * seedDel alone.
     */
    suspend fun undeleteDeckCards(deckId: Long) {
        val queryResult = driver.execute(
            identifier = -718421117,
            sql = "UPDATE card\nSET del = 0, serverMod = -1\nWHERE deckId = ?",
            parameters = 1,
            binders = { bindLong(0, deckId) }
        )
        queryResult.await()
        notifyQueries(
            -718421117
        ) { emit -> emit("card") }
    }

    /**
     * Returns the cardTypeId of the card with this id: one row, or none when the id is absent. No
     * del or seedDel filter applies.
     */
    fun countNew(cardId: Long): Query<Long> {
        return CardTypeIdQuery(cardId) { cursor -> cursor.getLong(0)!! }
    }

    /**
     * Hands deckId to ChangedAfterQuery, which binds it as the threshold for both mod and del.
     */
    fun getCardsByDeck(deckId: Long): Query<Card> {
        return getCardsByDeck(deckId, ::Card)
    }

    /**
     * SQLite's REPLACE removes a row with a conflicting key before inserting, so all 28 columns,
     * scheduling, notes and del included, come from card; the 16-argument insertCard instead keeps
     * an existing row's scheduling.
     */
    suspend fun insertCard(card: Card) {
        // Placeholder order follows the column list, where notes sits between seedMod and seedDel,
        // so binding index 23 must stay a string while 22 and 24 are longs.
        val queryResult = driver.execute(
            identifier = -481291671,
            sql = "REPLACE INTO card (id, mod, serverMod, del, deckId, cardTypeId, created, primaryField, secondaryField," +
                " fields, words, due, balancedDue, interval, factor, lastReview, reviewCount, passCount, failCount," +
                " lapseCount, pos, lessonId, seedMod, notes, seedDel, suspended, isSample, replacementCardId)" +
                "\nVALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?," +
                " ?, ?, ?, ?, ?, ?)",
            parameters = 28,
            binders = {
                bindLong(0, card.id)
                bindLong(1, card.mod)
                bindLong(2, card.serverMod)
                bindLong(3, card.del)
                bindLong(4, card.deckId)
                bindLong(5, card.cardTypeId)
                bindLong(6, card.created)
                bindString(7, card.primaryField)
                bindString(8, card.secondaryField)
                bindString(9, card.fields)
                bindString(10, card.words)
                bindLong(11, card.due)
                bindLong(12, card.balancedDue)
                bindDouble(13, card.interval)
                bindDouble(14, card.factor)
                bindLong(15, card.lastReview)
                bindLong(16, card.reviewCount)
                bindLong(17, card.passCount)
                bindLong(18, card.failCount)
                bindLong(19, card.lapseCount)
                bindLong(20, card.pos)
                bindLong(21, card.lessonId)
                bindLong(22, card.seedMod)
                bindString(23, card.notes)
                bindLong(24, card.seedDel)
                bindLong(25, card.suspended)
                bindLong(26, card.isSample)
                bindLong(27, card.replacementCardId)
            }
        )
        queryResult.await()
        notifyQueries(
            -481291671
        ) { emit -> emit("card") }
    }

    /**
     * balancedDue is a Long here, as in updateCardScheduling.
     */
    suspend fun updateBalancedDue(mod: Long, id: Long, balancedDue: Long) {
        // The parameters are declared as mod, id, balancedDue but bound as balancedDue, mod, id to
        // match the SET and WHERE order, so a positional caller must pass them in the declared
        // order.
        val queryResult = driver.execute(
            identifier = 681077944,
            sql = "UPDATE card\nSET balancedDue = ?, mod = ?, serverMod = -1\nWHERE id = ?",
            parameters = 3,
            binders = {
                bindLong(0, balancedDue)
                bindLong(1, mod)
                bindLong(2, id)
            }
        )
        queryResult.await()
        notifyQueries(
            681077944
        ) { emit -> emit("card") }
    }

    /**
     * Generic form used by the default overload; each row goes through mapCardRow.
     */
    fun <T : Any> getCardsByDeck(deckId: Long, mapper: (Long, Long, Long, Long, Long, Long, Long, String, String, String, String, Long, Long, Double, Double, Long, Long, Long, Long, Long, Long, Long?, Long, String, Long, Long, Long, Long) -> T): Query<T> {
        return ChangedAfterQuery(deckId) { cursor -> mapCardRow(mapper, cursor) }
    }

    /**
     * Default form returning Card objects for every row queued for upload.
     */
    fun getCardsToUpload(): Query<Card> {
        return getCardsToUpload(::Card)
    }

    /**
     * Returns a deck's review state to the literals a new row gets from insertCard (due,
     * balancedDue, interval, lastReview and counters 0, factor 2.5, empty notes), also clears del
     * and suspended, and stamps mod. Content fields, pos, lessonId, seedMod and seedDel keep their
     * values.
     */
    suspend fun resetDeckCards(mod: Long, deckId: Long) {
        val queryResult = driver.execute(
            identifier = 284604433,
            sql = "UPDATE card\nSET mod = ?, del = 0, serverMod = -1, due = 0, balancedDue = 0, interval = 0, factor = 2.5," +
                " lastReview = 0, reviewCount = 0, passCount = 0, failCount = 0, lapseCount = 0, notes = \"\", suspended = 0" +
                "\nWHERE deckId = ?",
            parameters = 2,
            binders = {
                bindLong(0, mod)
                bindLong(1, deckId)
            }
        )
        queryResult.await()
        notifyQueries(
            284604433
        ) { emit -> emit("card") }
    }

    /**
     * Only notes and serverMod change; mod is not stamped, so this edit does not by itself make a
     * row pass ChangedAfterQuery's mod threshold, although it does queue the row for upload.
     */
    suspend fun updateNotes(notes: String, id: Long) {
        val queryResult = driver.execute(
            identifier = -622307194,
            sql = "UPDATE card\nSET notes = ?, serverMod = -1\nWHERE id = ?",
            parameters = 2,
            binders = {
                bindString(0, notes)
                bindLong(1, id)
            }
        )
        queryResult.await()
        notifyQueries(
            -622307194
        ) { emit -> emit("card") }
    }

    /**
     * There is no del filter, so cards deleted by markCardDeleted or markCardsDeleted come back
     * for upload along with edited ones.
     */
    fun <T : Any> getCardsToUpload(mapper: (Long, Long, Long, Long, Long, Long, Long, String, String, String, String, Long, Long, Double, Double, Long, Long, Long, Long, Long, Long, Long?, Long, String, Long, Long, Long, Long) -> T): Query<T> {
        return Query(
            identifier = -755732204,
            queryKeys = arrayOf("card"),
            driver = driver,
            fileName = "Card.sq",
            label = "getCardsToUpload",
            query = "SELECT card.id, card.mod, card.serverMod, card.del, card.deckId, card.cardTypeId, " +
                "card.created, card.primaryField, card.secondaryField, card.fields, card.words, card.due, " +
                "card.balancedDue, card.interval, card.factor, card.lastReview, card.reviewCount, card.passCount, " +
                "card.failCount, card.lapseCount, card.pos, card.lessonId, card.seedMod, card.notes, card.seedDel, " +
                "card.suspended, card.isSample, card.replacementCardId FROM card\nWHERE serverMod = -1",
            mapper = { cursor -> mapCardRow(mapper, cursor) }
        )
    }

    /**
     * Returns the deckId of one card, or no row if the id is absent.
     */
    fun countDeleted(cardId: Long): Query<Long> {
        return GetDeckIdQuery(cardId) { cursor -> cursor.getLong(0)!! }
    }

    /**
     * Writes the full outcome of a review in one statement; interval and factor are Doubles, the
     * same types mapCardRow reads at positions 13 and 14.
     */
    suspend fun updateCardScheduling(
        mod: Long,
        due: Long,
        balancedDue: Long,
        interval: Double,
        factor: Double,
        lastReview: Long,
        reviewCount: Long,
        passCount: Long,
        failCount: Long,
        lapseCount: Long,
        id: Long
    ) {
        // serverMod is fixed at -1 in the SQL rather than bound, so the placeholders follow the
        // SET order and the id comes last at index 10.
        val queryResult = driver.execute(
            identifier = -1030724692,
            sql = "UPDATE card\nSET mod = ?,\n    serverMod = -1,\n    due = ?,\n    balancedDue = ?," +
                "\n    interval = ?,\n    factor = ?,\n    lastReview = ?,\n    reviewCount = ?," +
                "\n    passCount = ?,\n    failCount = ?,\n    lapseCount = ?\nWHERE id = ?",
            parameters = 11,
            binders = {
                bindLong(0, mod)
                bindLong(1, due)
                bindLong(2, balancedDue)
                bindDouble(3, interval)
                bindDouble(4, factor)
                bindLong(5, lastReview)
                bindLong(6, reviewCount)
                bindLong(7, passCount)
                bindLong(8, failCount)
                bindLong(9, lapseCount)
                bindLong(10, id)
            }
        )
        queryResult.await()
        notifyQueries(
            -1030724692
        ) { emit -> emit("card") }
    }

   /**
    * Merges a full card row into the table: a new id is inserted as given, and an existing row is
    * overwritten with all 28 values only when the guard on mod and del passes.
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
    // transaction comes from SuspendingTransacterImpl; the statement runs and is awaited inside
    // the block, and the notify is issued after the block returns.
    transaction {
      // Inside DO UPDATE, bare mod and del name the stored row's columns while the placeholders
      // carry the incoming values. If the WHERE guard is false the stored row stays as it was and
      // the statement completes without an error.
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
        // Indices 0-27 fill the VALUES list, 28-55 the SET list and 56-58 the WHERE guard, 59 in
        // all, which must equal parameters.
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
        // In VALUES seedDel precedes notes, while the SET list puts notes before seedMod and
        // seedDel at indices 50-52; each half follows its own column order.
        bindString(50, notes)
        bindLong(51, seedMod)
        bindLong(52, seedDel)
        bindLong(53, suspended)
        bindLong(54, isSample)
        bindLong(55, replacementCardId)
        // Guard values in order: incoming mod, incoming del, incoming del. Example: stored mod
        // 100, del 0; incoming mod 90, del 150. 90 > 100 fails, but 150 > 0 and 150 > 100 hold, so
        // the row is overwritten. With incoming mod 90 and del 0 the row stays unchanged.
        bindLong(56, mod)
        bindLong(57, del)
        bindLong(58, del)
      }.await()
    }
    notifyQueries(1188982490) { it("card") }
  }

    /**
     * Creates a new card queued for upload: serverMod is fixed at -1, del 0, scheduling and
     * counters at their starting values, seedMod and seedDel 0 and notes empty. There is no ON
     * CONFLICT clause, and id is unique since other inserts rely on ON CONFLICT(id), so an id
     * already present makes this insert fail instead of updating.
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
    // suspended, isSample and replacementCardId are not listed, so they take whatever defaults the
    // table declares.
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
    notifyQueries(-71632170) { it("card") }
  }

    /**
     * Returns the lang column of the card's deck through a join, forced non-null; it listens to
     * card and deck so that a change to either re-runs it, and a card whose deck row is missing
     * yields no row.
     */
    fun selectFieldsAndNoteTypeIdByCardId(cardId: Long): Query<String> {
    val mapper = { cursor: SqlCursor -> cursor.getString(0)!! }
    return GetDeckLanguageByCardIdQuery(cardId, mapper)
  }

    /**
     * Arguments are forwarded positionally to SearchAllQuery: params fills the lesson-inclusion
     * flag, extraFilter and windowTitleText the created range bounds, limit the LIMIT and
     * tokenPosGetEdits the OFFSET.
     */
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
      Long?,
      Long,
      Long,
      Double?,
      Long?,
      Long?,
      Long?
    ) -> T
  ): Query<T> {
    // isNew, pos are NULL on card rows and interval, lessonId, cardTypeId on lesson rows, so
    // those are passed on as nullable. Every other column is forced non-null with !!.
    val mapper1 = { cursor: SqlCursor -> mapper(
            cursor.getLong(0)!!,
            cursor.getString(1)!!,
            cursor.getString(2)!!,
            cursor.getString(3)!!,
            cursor.getLong(4),
            cursor.getLong(5)!!,
            cursor.getLong(6)!!,
            cursor.getDouble(7),
            cursor.getLong(8),
            cursor.getLong(9),
            cursor.getLong(10)
          ) }
    // Each row of the combined result is either a lesson or a card; column 3 carries the literal
    // 'lesson' or 'card' so the mapper can tell them apart.
    return SearchAllQuery(query, deckIds, params, primaryQuery, secondaryQuery, typeIds,
        extraFilter, windowTitleText, limit, tokenPosGetEdits, mapper1)
  }

    /**
     * Creates a new card with caller-supplied due, balancedDue and interval, queued for upload
     * through serverMod -1; factor is fixed at 2.5, lastReview, counters, pos, seedMod and seedDel
     * at 0, and lessonId is not written at all.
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
    notifyQueries(1498636827) { it("card") }
  }

    /**
     * Returns the fields text of each live card, one row per card, with no ordering clause.
     */
    fun selectFields(): Query<String> {
    val mapper = { cursor: SqlCursor -> cursor.getString(0)!! }
    return Query(-2083067868, arrayOf("card"), driver, "Card.sq", "getFields",
        "SELECT fields\nFROM card\nWHERE del = 0 AND seedDel = 0",
        mapper)
  }

    /**
     * isOptional and controlInA are forwarded as the LIMIT and OFFSET of SearchByCardIdsQuery;
     * only cards whose id is in cardIds can match.
     */
    fun <T : Any> queryCardsByIds(
    primaryQuery: String,
    secondaryQuery: String,
    query: String,
    cardIds: Collection<Long>,
    deckIds: Collection<Long>,
    typeIds: Collection<Long>,
    isOptional: Long,
    controlInA: Long,
    mapper: (Long, Long, Double, String, String, Long?, Long, Long) -> T
  ): Query<T> {
    // Only column 5, lessonId, is nullable. The rest throw on NULL.
    val mapper1 = { cursor: SqlCursor -> mapper(
            cursor.getLong(0)!!,
            cursor.getLong(1)!!,
            cursor.getDouble(2)!!,
            cursor.getString(3)!!,
            cursor.getString(4)!!,
            cursor.getLong(5),
            cursor.getLong(6)!!,
            cursor.getLong(7)!!
          ) }
    // The constructor arguments follow SearchByCardIdsQuery's parameter order: the three search
    // strings, then the card, deck and type id lists, then the paging values.
    return SearchByCardIdsQuery(primaryQuery, secondaryQuery, query, cardIds,
        deckIds, typeIds, isOptional, controlInA, mapper1)
  }

    /**
     * id is handed to GetManyByDeckIdQuery as a deck id, so this returns the live cards of that
     * deck.
     */
    fun queryCardsWithDefault(id: Long): Query<Card> = queryCardsWithMapper(id, ::Card)

    /**
     * Default CalcData form of queryCardsWithTicks, building each value from id, due and interval.
     */
    fun queryCardsWithRange(mmax: Long, deck: Long, ticks: Long): Query<CalcData> =
      queryCardsWithTicks(mmax, deck, ticks, ::CalcData)

    /**
     * The inline lambda repeats mapCardRow's column order; keep both in step if the full-row
     * SELECT lists change.
     */
    fun <T : Any> queryCardsWithMapper(id: Long, mapper: (Long, Long, Long, Long, Long, Long, Long,
      String, String, String, String, Long, Long, Double, Double, Long, Long, Long, Long, Long, Long,
      Long?, Long, String, Long, Long, Long, Long) -> T): Query<T> {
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
            cursor.getString(23)!!,
            cursor.getLong(24)!!,
            cursor.getLong(25)!!,
            cursor.getLong(26)!!,
            cursor.getLong(27)!!
          ) }
    return GetManyByDeckIdQuery(id, mapper1)
  }

    /**
     * deck is forwarded as the lesson-inclusion flag of SearchCountAllQuery, so lessons are
     * counted only when it equals 1; the single row holds the lesson and card counts added
     * together.
     */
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

    /**
     * CalcDataQuery takes deckId, dueStart and dueEnd in that order, so mmax is bound as the deck
     * id, deck as the inclusive lower due bound and ticks as the exclusive upper one.
     */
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
     * Marks the given ids as handled by setting serverMod to 0, which takes them out of
     * getCardsToUpload's result.
     */
    suspend fun clearServerMod(ids: Collection<Long>) {
    // The IN list's length follows ids, so the SQL text changes from call to call; that is why the
    // statement below passes a null identifier and the notify uses a fixed one. An empty
    // collection gives an empty IN list, which SQLite accepts and which matches no row.
    val idsIndexes = createArguments(count = ids.size)
    driver.execute(
        identifier = null,
        sql = """
        |UPDATE card
        |SET serverMod = 0
        |WHERE id IN $idsIndexes
        """.trimMargin(),
        parameters = ids.size
    ) {
      // Placeholder i gets the i-th id, so three ids are bound at indices 0, 1 and 2.
      ids.forEachIndexed { index, ids_ ->
        bindLong(index, ids_)
      }
    }.await()
    notifyQueries(-749783413) { it("card") }
  }

    /**
     * Returns one COUNT(*) row for cards matching the field search whose id, deck and type each
     * appear in the given lists.
     */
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

    /**
     * cardId is passed to CardsForCourseQuery as its learningMaterialId, so the rows are the live
     * cards of that learning material in lesson order and then card order.
     */
    fun selectCardsByNoteId(cardId: Long): Query<Card> =
      queryCardsWithLongMapper(cardId, ::Card)

    /**
     * Returns the count of live cards with interval >= 20 that match the field search in the given
     * decks.
     */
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
      Long, Long?, Long, String, Long, Long, Long, Long) -> T): Query<T> {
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
            cursor.getString(23)!!,
            cursor.getLong(24)!!,
            cursor.getLong(25)!!,
            cursor.getLong(26)!!,
            cursor.getLong(27)!!
          ) }
    return CardsForCourseQuery(cardId, mapper1)
  }

    /**
     * Soft-deletes one card: del takes the given value and the row is queued for upload, so the
     * deletion shows up in getCardsToUpload.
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
    notifyQueries(-736569933) { it("card") }
  }

    /**
     * Returns the count of live matching cards with interval < 20 and due > 0 in the given decks.
     */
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
     * EXISTS yields 0 or 1, so exactly one row comes back even when the table is empty, and
     * getBoolean maps it to false or true.
     */
    fun hasAnyActiveCard(): Query<Boolean> {
    val mapper = { cursor: SqlCursor -> cursor.getBoolean(0)!! }
    return Query(-2056208250, arrayOf("card"), driver, "Card.sq",
        "checkIfAnyNonDelRowExists",
        "SELECT EXISTS(SELECT 1 FROM card WHERE del = 0 AND seedDel = 0)",
        mapper)
  }


    /**
     * Writes del for all cards of a deck and queues them for upload, the same statement as
     * setDeckDeleted.
     */
    public suspend fun markCardsDeleted(del: Long, deckId: Long) {
        val result = driver.execute(
            -878627588,
            """
            |UPDATE card
            |SET del = ?, serverMod = -1
            |WHERE deckId = ?
            """.trimMargin(),
            2
        ) {
            bindLong(0, del)
            bindLong(1, deckId)
        }
        result.await()
        notifyQueries(-878627588) { emit ->
            emit("card")
        }
    }

    /**
     * Counts live matching cards with due = 0 in the given decks; unlike the other card searches
     * there is no card type filter.
     */
    public fun searchCards(
        primaryQuery: String,
        secondaryQuery: String,
        query: String,
        deckIds: Collection<Long>,
    ): Query<Long> = SearchCountNewQuery(primaryQuery, secondaryQuery, query, deckIds) { cursor ->
        cursor.getLong(0)!!
    }

  /**
   * Returns the card with this id, deleted or not; at most one row since id is unique.
   */
  public fun selectCardsByKey(key: Long): Query<Card> = GetQuery(key) { cursor -> mapCardRow(::Card, cursor) }

  // The five card searches share one row shape: id, deckId, interval, primaryField,
  // secondaryField, lessonId, isSample, cardTypeId.
  private fun <T : Any> mapFoundCard(mapper: (Long, Long, Double, String, String, Long?, Long, Long) -> T, cursor: SqlCursor): T =
    mapper(cursor.getLong(0)!!, cursor.getLong(1)!!, cursor.getDouble(2)!!, cursor.getString(3)!!,
        cursor.getString(4)!!, cursor.getLong(5), cursor.getLong(6)!!, cursor.getLong(7)!!)

  /**
   * Matches live cards with interval >= 20; rangeStart and rangeEnd bound created inclusively, and
   * a null leaves that side open.
   */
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
    mapper: (Long, Long, Double, String, String, Long?, Long, Long) -> T,
  ): Query<T> = SearchKnownQuery(primaryQuery, secondaryQuery, query, deckIds, typeIds, rangeStart, rangeEnd,
      limit, offset) { cursor ->
    mapFoundCard(mapper, cursor)
  }

  /**
   * Matches live cards with interval < 20 and due > 0, paged and bounded like findCards.
   */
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
    mapper: (Long, Long, Double, String, String, Long?, Long, Long) -> T,
  ): Query<T> = SearchLearningQuery(primaryQuery, secondaryQuery, query, deckIds, typeIds, rangeStart, rangeEnd,
      limit, offset) { cursor ->
    mapFoundCard(mapper, cursor)
  }

  /**
   * Matches live cards with due = 0, paged and bounded like findCards.
   */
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
    mapper: (Long, Long, Double, String, String, Long?, Long, Long) -> T,
  ): Query<T> = SearchNewQuery(primaryQuery, secondaryQuery, query, deckIds, typeIds, rangeStart, rangeEnd,
      limit, offset) { cursor ->
    mapFoundCard(mapper, cursor)
  }

  /**
   * scopeId becomes the inclusive lower bound on id, and only cards with no lesson are returned,
   * newest id first.
   */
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
    mapper: (Long, Long, Double, String, String, Long?, Long, Long) -> T,
  ): Query<T> = SearchRecentlyAddedQuery(scopeId, primaryQuery, secondaryQuery, query, deckIds, typeIds,
      rangeStart, rangeEnd, limit, offset) { cursor ->
    mapFoundCard(mapper, cursor)
  }

  /**
   * Applies the searchCardsInScope filters plus interval <= 0.
   */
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
    mapper: (Long, Long, Double, String, String, Long?, Long, Long) -> T,
  ): Query<T> = SearchRecentlyAddedNewQuery(scopeId, primaryQuery, secondaryQuery, query, deckIds, typeIds,
      rangeStart, rangeEnd, limit, offset) { cursor ->
    mapFoundCard(mapper, cursor)
  }

    /**
     * One COUNT(*) row for the live, non-seed-deleted cards of the deck.
     */
    public fun countForDeck(deckId: Long): Query<Long> = CountForDeckQuery(deckId) { cursor ->
        cursor.getLong(0)!!
    }

    /**
     * Fixed SQL with a constant identifier, so the driver can reuse its prepared statement between
     * runs; it listens only to card.
     */
    private inner class CountForDeckQuery<out T : Any>(
        private val deckId: Long,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        /**
         * execute receives the row mapper from Query and runs the SQL each time the query is read
         * or re-run after a notify, binding the stored deckId inside the lambda.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
                driver.executeQuery(
            867132014,
            """
            |SELECT COUNT(*)
            |FROM card
            |WHERE deckId = ? AND seedDel = 0 AND del = 0
            """.trimMargin(),
            mapper,
            1
        ) {
            bindLong(0, deckId)
        }

        /**
         * Subscribes to "card": any notifyQueries call that emits "card" makes this query run
         * again.
         */
        override fun addListener(listener: Query.Listener): Unit =
                driver.addListener("card", listener = listener)

        /**
         * Must name the same tables as addListener so that the listener is fully detached.
         */
        override fun removeListener(listener: Query.Listener): Unit =
                driver.removeListener("card", listener = listener)

        override fun toString(): String = "Card.sq:countForDeck"
    }

    /**
     * minId is the inclusive lower bound on id; the single row counts lesson-free live cards of
     * the given decks and types that match the field search.
     */
    public fun searchCardsByType(
        minId: Long,
        primaryQuery: String,
        secondaryQuery: String,
        query: String,
        deckIds: Collection<Long>,
        typeIds: Collection<Long>,
    ): Query<Long> = SearchCountRecentlyAddedQuery(minId, primaryQuery, secondaryQuery, query,
            deckIds, typeIds) { cursor ->
        cursor.getLong(0)!!
    }

    /**
     * Selects full rows of live cards of one learning material, joining lesson to filter on
     * learningMaterialId and order by lesson.pos and then card.pos.
     */
    private inner class CardsForCourseQuery<out T : Any>(
        private val learningMaterialId: Long,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
                driver.executeQuery(
            482947276,
            """
            |SELECT card.id, card.mod, card.serverMod, card.del, card.deckId, card.cardTypeId, card.created, card.primaryField, card.secondaryField, card.fields, card.words, card.due, card.balancedDue, card.interval, card.factor, card.lastReview, card.reviewCount, card.passCount, card.failCount, card.lapseCount, card.pos, card.lessonId, card.seedMod, card.notes, card.seedDel, card.suspended, card.isSample, card.replacementCardId
            |FROM card
            |JOIN lesson ON lesson.id = lessonId
            |WHERE card.del = 0 AND card.seedDel = 0 AND learningMaterialId = ?
            |ORDER BY lesson.pos, card.pos
            """.trimMargin(),
            mapper,
            1
        ) {
            bindLong(0, learningMaterialId)
        }

        /**
         * Listens to lesson as well as card because both the join and the ORDER BY lesson.pos
         * depend on lesson rows.
         */
        override fun addListener(listener: Query.Listener): Unit =
                driver.addListener("card", "lesson", listener = listener)

        override fun removeListener(listener: Query.Listener): Unit =
                driver.removeListener("card", "lesson", listener = listener)

        override fun toString(): String = "Card.sq:cardsForCourse"
    }

    /**
     * Returns only id and lapseCount for cards with 0 < balancedDue <= dueMax that are live in one
     * deck.
     */
    private inner class DueForDeckQuery<out T : Any>(
        private val dueMax: Long,
        private val deckId: Long,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
                driver.executeQuery(
            1394684073,
            """
            |SELECT id, lapseCount
            |FROM card
            |WHERE balancedDue <= ? AND balancedDue > 0 AND del = 0 AND seedDel = 0 AND deckId = ?
            """.trimMargin(),
            mapper,
            2
        ) {
            bindLong(0, dueMax)
            bindLong(1, deckId)
        }

        override fun addListener(listener: Query.Listener): Unit =
                driver.addListener("card", listener = listener)

        override fun removeListener(listener: Query.Listener): Unit =
                driver.removeListener("card", listener = listener)

        override fun toString(): String = "Card.sq:dueForDeck"
    }

    /**
     * Selects id, lapseCount, lessonId and isSample under the same balancedDue window and deck
     * filter as DueForDeckQuery.
     */
    private inner class DueForDeckCourseQuery<out T : Any>(
        private val dueMax: Long,
        private val deckId: Long,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
                driver.executeQuery(
            1176640036,
            """
            |SELECT id, lapseCount, lessonId, isSample
            |FROM card
            |WHERE balancedDue <= ? AND balancedDue > 0 AND del = 0 AND seedDel = 0 AND deckId = ?
            """.trimMargin(),
            mapper,
            2
        ) {
            bindLong(0, dueMax)
            bindLong(1, deckId)
        }

        override fun addListener(listener: Query.Listener): Unit =
                driver.addListener("card", listener = listener)

        override fun removeListener(listener: Query.Listener): Unit =
                driver.removeListener("card", listener = listener)

        override fun toString(): String = "Card.sq:dueForDeckCourse"
    }

    /**
     * Adds the lesson join to the due window so the result is restricted by learningMaterialId and
     * ordered by lesson position, then card position.
     */
    private inner class DueCardsForCourseQuery<out T : Any>(
        private val dueMax: Long,
        private val courseId: Long,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
                driver.executeQuery(
            77106858,
            """
            |SELECT card.id, card.mod, card.serverMod, card.del, card.deckId, card.cardTypeId, card.created, card.primaryField, card.secondaryField, card.fields, card.words, card.due, card.balancedDue, card.interval, card.factor, card.lastReview, card.reviewCount, card.passCount, card.failCount, card.lapseCount, card.pos, card.lessonId, card.seedMod, card.notes, card.seedDel, card.suspended, card.isSample, card.replacementCardId
            |FROM card
            |JOIN lesson ON lesson.id = lessonId
            |WHERE card.balancedDue <= ? AND card.balancedDue > 0 AND card.del = 0 AND card.seedDel = 0 AND learningMaterialId = ?
            |ORDER BY lesson.pos, card.pos
            """.trimMargin(),
            mapper,
            2
        ) {
            bindLong(0, dueMax)
            bindLong(1, courseId)
        }

        /**
         * Subscribes to both card and lesson, since a lesson change can alter which cards join and
         * their order.
         */
        override fun addListener(listener: Query.Listener): Unit =
                driver.addListener("card", "lesson", listener = listener)

        override fun removeListener(listener: Query.Listener): Unit =
                driver.removeListener("card", "lesson", listener = listener)

        override fun toString(): String = "Card.sq:dueCardsForCourse"
    }

    /**
     * Same filter as DueForDeckCourseQuery but returns only the COUNT(*), so there is one row
     * whatever the number of matches.
     */
    private inner class DueCountForDeckQuery<out T : Any>(
        private val dueMax: Long,
        private val deckId: Long,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
                driver.executeQuery(
            -1059545140,
            """
            |SELECT COUNT(*)
            |FROM card
            |WHERE balancedDue <= ? AND balancedDue > 0 AND del = 0 AND seedDel = 0 AND deckId = ?
            """.trimMargin(),
            mapper,
            2
        ) {
            bindLong(0, dueMax)
            bindLong(1, deckId)
        }

        override fun addListener(listener: Query.Listener): Unit =
                driver.addListener("card", listener = listener)

        override fun removeListener(listener: Query.Listener): Unit =
                driver.removeListener("card", listener = listener)

        override fun toString(): String = "Card.sq:dueCountForDeck"
    }

    /**
     * Exact equality on both fields among live cards; the two strings are bound at 0 and 1 in
     * WHERE order.
     */
    private inner class FindIdByFieldsQuery<out T : Any>(
        private val primaryField: String,
        private val secondaryField: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
                driver.executeQuery(
            -1199061623,
            """
            |SELECT id
            |FROM card
            |WHERE primaryField = ? AND secondaryField = ? AND del = 0 AND seedDel = 0
            """.trimMargin(),
            mapper,
            2
        ) {
            bindString(0, primaryField)
            bindString(1, secondaryField)
        }

        override fun addListener(listener: Query.Listener): Unit =
                driver.addListener("card", listener = listener)

        override fun removeListener(listener: Query.Listener): Unit =
                driver.removeListener("card", listener = listener)

        override fun toString(): String = "Card.sq:findIdByPrimaryAndSecondary"
    }

    /**
     * One id row per live card in the deck, without ordering.
     */
    private inner class CardIdsByDeckIdQuery<out T : Any>(
        private val deckId: Long,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
                driver.executeQuery(
            -246153352,
            """
            |SELECT id
            |FROM card
            |WHERE deckId = ? AND seedDel = 0 AND del = 0
            """.trimMargin(),
            mapper,
            1
        ) {
            bindLong(0, deckId)
        }

        override fun addListener(listener: Query.Listener): Unit =
                driver.addListener("card", listener = listener)

        override fun removeListener(listener: Query.Listener): Unit =
                driver.removeListener("card", listener = listener)

        override fun toString(): String = "Card.sq:getCardIdsByDeckId"
    }

    /**
     * Reads a single card's cardTypeId by id with no del filter, so deleted cards still answer.
     */
    private inner class CardTypeIdQuery<out T : Any>(
        private val cardId: Long,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
                driver.executeQuery(
            1972848912,
            """
            |SELECT cardTypeId
            |FROM card
            |WHERE id = ?
            """.trimMargin(),
            mapper,
            1
        ) {
            bindLong(0, cardId)
        }

        override fun addListener(listener: Query.Listener): Unit =
                driver.addListener("card", listener = listener)

        override fun removeListener(listener: Query.Listener): Unit =
                driver.removeListener("card", listener = listener)

        override fun toString(): String = "Card.sq:getCardTypeId"
    }

    /**
     * Binds one value twice. Example: threshold 100 returns a row with mod 150, del 0 and a row
     * with mod 50, del 120, but not one with mod 100, del 0, since both comparisons are strict.
     */
    private inner class ChangedAfterQuery<out T : Any>(
        private val modOrDelThreshold: Long,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
                driver.executeQuery(
            323393600,
            """
            |SELECT card.id, card.mod, card.serverMod, card.del, card.deckId, card.cardTypeId, card.created, card.primaryField, card.secondaryField, card.fields, card.words, card.due, card.balancedDue, card.interval, card.factor, card.lastReview, card.reviewCount, card.passCount, card.failCount, card.lapseCount, card.pos, card.lessonId, card.seedMod, card.notes, card.seedDel, card.suspended, card.isSample, card.replacementCardId FROM card
            |WHERE mod > ? OR del > ?
            """.trimMargin(),
            mapper,
            2
        ) {
            bindLong(0, modOrDelThreshold)
            bindLong(1, modOrDelThreshold)
        }

        override fun addListener(listener: Query.Listener): Unit =
                driver.addListener("card", listener = listener)

        override fun removeListener(listener: Query.Listener): Unit =
                driver.removeListener("card", listener = listener)

        override fun toString(): String = "Card.sq:getCardsChangedAfter"
    }

    /**
     * Half-open due range: with dueStart 10 and dueEnd 20, due 10 and 19 match and due 20 does
     * not.
     */
    private inner class CalcDataQuery<out T : Any>(
        private val deckId: Long,
        private val dueStart: Long,
        private val dueEnd: Long,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
                driver.executeQuery(
            -1786232182,
            """
            |SELECT id, due, interval
            |FROM card
            |WHERE deckId = ? AND del = 0 AND seedDel = 0 AND due >= ? AND due < ?
            """.trimMargin(),
            mapper,
            3
        ) {
            bindLong(0, deckId)
            bindLong(1, dueStart)
            bindLong(2, dueEnd)
        }

        override fun addListener(listener: Query.Listener): Unit =
                driver.addListener("card", listener = listener)

        override fun removeListener(listener: Query.Listener): Unit =
                driver.removeListener("card", listener = listener)

        override fun toString(): String = "Card.sq:calcData"
    }

  /**
   * Selects one full card row by id without filtering on del or seedDel.
   */
  private inner class GetQuery<out T : Any>(
    public val id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("card", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("card", listener = listener)
    }

    /**
     * The trailing lambda binds the stored id at index 0 each time the query runs.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>):
        QueryResult<R> = driver.executeQuery(
      identifier = -71626357,
      sql =
          """
      |SELECT card.id, card.mod, card.serverMod, card.del, card.deckId, card.cardTypeId, card.created, card.primaryField, card.secondaryField, card.fields, card.words, card.due, card.balancedDue, card.interval, card.factor, card.lastReview, card.reviewCount, card.passCount, card.failCount, card.lapseCount, card.pos, card.lessonId, card.seedMod, card.notes, card.seedDel, card.suspended, card.isSample, card.replacementCardId
      |FROM card
      |WHERE id = ?
      """.trimMargin(),
      mapper = mapper,
      parameters = 1
    ) {
      bindLong(0, id)
    }

    override fun toString(): String = "Card.sq:get"
  }

  /**
   * Reads one card's deckId by id; no del filter applies.
   */
  private inner class GetDeckIdQuery<out T : Any>(
    public val cardId: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("card", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("card", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>):
        QueryResult<R> = driver.executeQuery(
      identifier = -2144081649,
      sql =
          """
      |SELECT deckId
      |FROM card
      |WHERE id = ?
      """.trimMargin(),
      mapper = mapper,
      parameters = 1
    ) {
      bindLong(0, cardId)
    }

    override fun toString(): String = "Card.sq:getDeckId"
  }

  /**
   * Joins card to deck on card.deckId so it can read lang from the deck row; an inner join, so no
   * deck means no row.
   */
  private inner class GetDeckLanguageByCardIdQuery<out T : Any>(
    public val cardId: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      // Registers for deck as well as card, since the value read comes from the deck table.
      driver.addListener("card", "deck", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("card", "deck", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>):
        QueryResult<R> = driver.executeQuery(
      identifier = 902831086,
      sql =
          """
      |SELECT lang
      |FROM card JOIN deck ON card.deckId = deck.id
      |WHERE card.id = ?
      """.trimMargin(),
      mapper = mapper,
      parameters = 1
    ) {
      bindLong(0, cardId)
    }

    override fun toString(): String = "Card.sq:getDeckLanguageByCardId"
  }

  /**
   * Selects full rows of the live, non-seed-deleted cards of one deck, with no ordering clause.
   */
  private inner class GetManyByDeckIdQuery<out T : Any>(
    public val deckId: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("card", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("card", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>):
        QueryResult<R> = driver.executeQuery(
      identifier = 2037556101,
      sql =
          """
      |SELECT card.id, card.mod, card.serverMod, card.del, card.deckId, card.cardTypeId, card.created, card.primaryField, card.secondaryField, card.fields, card.words, card.due, card.balancedDue, card.interval, card.factor, card.lastReview, card.reviewCount, card.passCount, card.failCount, card.lapseCount, card.pos, card.lessonId, card.seedMod, card.notes, card.seedDel, card.suspended, card.isSample, card.replacementCardId
      |FROM card
      |WHERE deckId = ? AND seedDel = 0 AND del = 0
      """.trimMargin(),
      mapper = mapper,
      parameters = 1
    ) {
      bindLong(0, deckId)
    }

    override fun toString(): String = "Card.sq:getManyByDeckId"
  }

  /**
   * Counts new sample cards: due = 0 and isSample = 1, live and not seed-deleted in the deck.
   */
  private inner class NewCountForDeckFreeTrialOnlyAccessQuery<out T : Any>(
    public val deckId: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("card", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("card", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>):
        QueryResult<R> = driver.executeQuery(
      identifier = -381462718,
      sql =
          """
      |SELECT COUNT(*)
      |FROM card
      |WHERE due = 0 AND del = 0 AND seedDel = 0 AND isSample = 1 AND deckId = ?
      """.trimMargin(),
      mapper = mapper,
      parameters = 1
    ) {
      bindLong(0, deckId)
    }

    override fun toString(): String = "Card.sq:newCountForDeckFreeTrialOnlyAccess"
  }

  /**
   * Counts new cards of the deck without the isSample condition of the free-trial count.
   */
  private inner class NewCountForDeckFullAccessQuery<out T : Any>(
    public val deckId: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("card", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("card", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>):
        QueryResult<R> = driver.executeQuery(
      identifier = 225141867,
      sql =
          """
      |SELECT COUNT(*)
      |FROM card
      |WHERE due = 0 AND del = 0 AND seedDel = 0 AND deckId = ?
      """.trimMargin(),
      mapper = mapper,
      parameters = 1
    ) {
      bindLong(0, deckId)
    }

    override fun toString(): String = "Card.sq:newCountForDeckFullAccess"
  }

  /**
   * Joins card.lessonId to lesson.id and filters on lesson's learningMaterialId; cards without a
   * lesson row are not counted, and only isSample = 1 rows are.
   */
  private inner class NewCountForCourseFreeTrialOnlyAccessQuery<out T : Any>(
    public val learningMaterialId: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("card", "lesson", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("card", "lesson", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>):
        QueryResult<R> = driver.executeQuery(
      identifier = 1010211408,
      sql =
          """
      |SELECT COUNT(*)
      |FROM card
      |JOIN lesson ON lesson.id = card.lessonId
      |WHERE due = 0 AND card.del = 0 AND card.seedDel = 0 AND card.isSample = 1 AND learningMaterialId = ?
      """.trimMargin(),
      mapper = mapper,
      parameters = 1
    ) {
      bindLong(0, learningMaterialId)
    }

    override fun toString(): String = "Card.sq:newCountForCourseFreeTrialOnlyAccess"
  }

  /**
   * Same join and filters as the free-trial course count without the isSample condition.
   */
  private inner class NewCountForCourseFullAccessQuery<out T : Any>(
    public val learningMaterialId: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("card", "lesson", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("card", "lesson", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>):
        QueryResult<R> = driver.executeQuery(
      identifier = 2089015709,
      sql =
          """
      |SELECT COUNT(*)
      |FROM card
      |JOIN lesson ON lesson.id = card.lessonId
      |WHERE due = 0 AND card.del = 0 AND card.seedDel = 0 AND learningMaterialId = ?
      """.trimMargin(),
      mapper = mapper,
      parameters = 1
    ) {
      bindLong(0, learningMaterialId)
    }

    override fun toString(): String = "Card.sq:newCountForCourseFullAccess"
  }

  /**
   * Returns full rows of new cards for a learning material, ordered by lesson and then card
   * position; cards with a NULL lessonId never join.
   */
  private inner class NewCardsForCourseQuery<out T : Any>(
    public val learningMaterialId: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("card", "lesson", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("card", "lesson", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>):
        QueryResult<R> = driver.executeQuery(
      identifier = 1670042966,
      sql =
          """
      |SELECT card.id, card.mod, card.serverMod, card.del, card.deckId, card.cardTypeId, card.created, card.primaryField, card.secondaryField, card.fields, card.words, card.due, card.balancedDue, card.interval, card.factor, card.lastReview, card.reviewCount, card.passCount, card.failCount, card.lapseCount, card.pos, card.lessonId, card.seedMod, card.notes, card.seedDel, card.suspended, card.isSample, card.replacementCardId
      |FROM card
      |JOIN lesson ON lesson.id = lessonId
      |WHERE card.due = 0 AND card.del = 0 AND learningMaterialId = ?
      |ORDER BY lesson.pos, card.pos
      """.trimMargin(),
      mapper = mapper,
      parameters = 1
    ) {
      bindLong(0, learningMaterialId)
    }

    override fun toString(): String = "Card.sq:newCardsForCourse"
  }

  /**
   * Returns id, lessonId and isSample for new live cards of one deck that belong to a lesson, in
   * lesson order and then card order.
   */
  private inner class NewForDeckCourseQuery<out T : Any>(
    public val deckId: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("card", "lesson", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("card", "lesson", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>):
        QueryResult<R> = driver.executeQuery(
      identifier = 1505119736,
      sql =
          """
      |SELECT card.id, card.lessonId, card.isSample
      |FROM card
      |JOIN lesson ON lesson.id = card.lessonId
      |WHERE card.due = 0 AND card.del = 0 AND card.seedDel = 0 AND card.deckId = ?
      |ORDER BY lesson.pos, card.pos
      """.trimMargin(),
      mapper = mapper,
      parameters = 1
    ) {
      bindLong(0, deckId)
    }

    override fun toString(): String = "Card.sq:newForDeckCourse"
  }

  /**
   * Returns the id of each new live card of one deck, one row per card.
   */
  private inner class NewForDeckQuery<out T : Any>(
    public val deckId: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("card", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("card", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>):
        QueryResult<R> = driver.executeQuery(
      identifier = -410135683,
      sql =
          """
      |SELECT id
      |FROM card
      |WHERE due = 0 AND del = 0 AND seedDel = 0 AND deckId = ?
      """.trimMargin(),
      mapper = mapper,
      parameters = 1
    ) {
      bindLong(0, deckId)
    }

    override fun toString(): String = "Card.sq:newForDeck"
  }

  /**
   * The properties are read when execute runs, so each execution rebuilds the placeholder list for
   * the current deckIds size.
   */
  private inner class RecentlyAddedQuery<out T : Any>(
    public val id: Long,
    public val deckIds: kotlin.collections.Collection<Long>,
    public val limit: Long,
    public val offset: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("card", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("card", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // One "?" placeholder per deck id, e.g. "(?,?,?)"
      val deckIdsIndexes = createArguments(count = deckIds.size)
      // The identifier is null because the SQL text changes with deckIds.size; there are three
      // fixed placeholders plus one per deck.
      return driver.executeQuery(
        identifier = null,
        sql = """
        |SELECT id, deckId, interval, primaryField, secondaryField, lessonId, isSample, cardTypeId
        |FROM card
        |WHERE
        |    id >= ? AND
        |    deckId IN $deckIdsIndexes AND
        |    del = 0 AND
        |    seedDel = 0 AND
        |    (lessonId IS NULL OR lessonId = "")
        |ORDER BY id DESC
        |LIMIT ?
        |OFFSET ?
        """.trimMargin(),
        mapper = mapper,
        parameters = 3 + deckIds.size
      ) {
        // Index layout: id at 0, deck ids at 1..n, limit at n+1, offset at n+2. Example with two
        // decks: decks at 1 and 2, limit at 3, offset at 4.
        bindLong(0, id)
        deckIds.forEachIndexed { index, deckId_ ->
            bindLong(index + 1, deckId_)
          }
        bindLong(1 + deckIds.size, limit)
        bindLong(2 + deckIds.size, offset)
      }
    }

    override fun toString(): String = "Card.sq:recentlyAdded"
  }

  // Card queries: four inner search queries over lessons and cards: search all, search by card
  // ids, count all and count by card ids. Each builds its SQL text, binds its arguments and
  // registers table listeners.


  private inner class SearchAllQuery<out T : Any>(
    public val query: String,
    public val deckIds: Collection<Long>,
    public val includeLessons: Long,
    public val primaryQuery: String,
    public val secondaryQuery: String,
    public val typeIds: Collection<Long>,
    public val createdFrom: Long?,
    public val createdTo: Long?,
    public val limit: Long,
    public val offset: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * The deck placeholder list is spliced into the SQL twice, once for lessons and once for
     * cards, which is why deckIds.size appears twice in the parameter count: 15 fixed placeholders
     * plus two copies of the deck list plus the type list.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val deckIdsQuery = createArguments(count = deckIds.size)
      val typeIdsQuery = createArguments(count = typeIds.size)
      // UNION ALL stacks lesson and card rows in one column layout. ORDER BY sorts by deck, then
      // pos, then entityId descending; card rows carry a NULL pos, and SQLite sorts NULL first, so
      // within one deck the cards come before its lessons.
      return driver.executeQuery(null, """
          |SELECT combined_results.entityId, combined_results.primaryField, combined_results.secondaryField, combined_results.source, combined_results.isNew, combined_results.isSample, combined_results.deckId, combined_results.interval, combined_results.lessonId, combined_results.pos, combined_results.cardTypeId
          |FROM (
          |    SELECT
          |        id AS entityId,
          |        title AS primaryField,
          |        chapter AS secondaryField,
          |        'lesson' AS source,
          |        isNew,
          |        isSample,
          |        learningMaterialId AS deckId,
          |        NULL AS interval,
          |        NULL AS lessonId,
          |        pos,
          |        NULL AS cardTypeId
          |    FROM lesson
          |    WHERE
          |        (title LIKE ? OR chapter LIKE ?) AND
          |        learningMaterialId IN $deckIdsQuery AND
          |        del = 0 AND
          |        seedDel = 0 AND
          |        archived = 0 AND
          |        ? = 1
          |
          |    UNION ALL
          |
          |    SELECT
          |        id AS entityId,
          |        primaryField,
          |        secondaryField,
          |        'card' AS source,
          |        NULL AS isNew,
          |        isSample,
          |        deckId,
          |        interval,
          |        lessonId,
          |        NULL,
          |        cardTypeId
          |    FROM card
          |    WHERE
          |        (CASE
          |            WHEN ? <> '' AND ? = '' THEN primaryField LIKE ?
          |            WHEN ? <> '' AND ? = '' THEN secondaryField LIKE ?
          |            ELSE (primaryField LIKE ? OR secondaryField LIKE ?)
          |        END) AND
          |        deckId IN $deckIdsQuery AND
          |        cardTypeId IN $typeIdsQuery AND
          |        created BETWEEN COALESCE(?, created) AND COALESCE(?, created) AND
          |        del = 0 AND
          |        seedDel = 0
          |) AS combined_results
          |ORDER BY deckId, pos, entityId DESC
          |LIMIT ?
          |OFFSET ?
          """.trimMargin(), mapper, deckIds.size + 15 + deckIds.size + typeIds.size) {
            // The running index must follow the placeholder order of the SQL: lesson LIKE pair,
            // lesson deck ids, lesson flag, the eight CASE values, card deck ids, type ids,
            // created range, limit, offset.
            var parameterIndex = 0
            bindString(parameterIndex++, query)
            bindString(parameterIndex++, query)
            deckIds.forEach { bindLong(parameterIndex++, it) }
            // Any value other than 1 makes the lesson branch's ? = 1 false, so only card rows come
            // back.
            bindLong(parameterIndex++, includeLessons)
            // CASE order: (primary, secondary, primary), then (secondary, primary, secondary),
            // then query twice for ELSE. Example: primaryQuery '%cat%' and secondaryQuery '' pick
            // primaryField LIKE '%cat%'; both empty fall to ELSE and match query against either
            // field. Strings are bound as given, so any wildcards must already be in them.
            bindString(parameterIndex++, primaryQuery)
            bindString(parameterIndex++, secondaryQuery)
            bindString(parameterIndex++, primaryQuery)
            bindString(parameterIndex++, secondaryQuery)
            bindString(parameterIndex++, primaryQuery)
            bindString(parameterIndex++, secondaryQuery)
            bindString(parameterIndex++, query)
            bindString(parameterIndex++, query)
            deckIds.forEach { bindLong(parameterIndex++, it) }
            typeIds.forEach { bindLong(parameterIndex++, it) }
            // A null bound here makes COALESCE fall back to created itself, so that side of
            // BETWEEN holds for every row; createdFrom 100 with createdTo null keeps rows with
            // created >= 100.
            bindLong(parameterIndex++, createdFrom)
            bindLong(parameterIndex++, createdTo)
            bindLong(parameterIndex++, limit)
            bindLong(parameterIndex++, offset)
          }
    }

    /**
     * Lesson rows are part of the result, so this listens to lesson as well as card.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("lesson", "card", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("lesson", "card", listener = listener)
    }

    override fun toString(): String = "Card.sq:searchAll"
  }

  private inner class SearchByCardIdsQuery<out T : Any>(
    public val primaryQuery: String,
    public val secondaryQuery: String,
    public val query: String,
    public val cardIds: Collection<Long>,
    public val deckIds: Collection<Long>,
    public val typeIds: Collection<Long>,
    public val limit: Long,
    public val offset: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Three IN lists: card ids, deck ids and type ids; a row matches only if its value appears in
     * each.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val cardIdsQuery = createArguments(count = cardIds.size)
      val deckIdsQuery = createArguments(count = deckIds.size)
      val typeIdsQuery = createArguments(count = typeIds.size)
      // Parameter count: 8 CASE values, the card, deck and type lists, then limit and offset, so
      // 10 plus the list sizes.
      return driver.executeQuery(null, """
          |SELECT id, deckId, interval, primaryField, secondaryField, lessonId, isSample, cardTypeId
          |FROM card
          |WHERE
          |    (CASE
          |        WHEN ? <> '' AND ? = '' THEN primaryField LIKE ?
          |        WHEN ? <> '' AND ? = '' THEN secondaryField LIKE ?
          |        ELSE (primaryField LIKE ? OR secondaryField LIKE ?)
          |    END) AND
          |    id IN $cardIdsQuery AND
          |    deckId IN $deckIdsQuery AND
          |    cardTypeId IN $typeIdsQuery AND
          |    del = 0 AND
          |    seedDel = 0
          |ORDER BY id DESC
          |LIMIT ?
          |OFFSET ?
          """.trimMargin(), mapper, cardIds.size + 10 + deckIds.size + typeIds.size) {
            // Strings first in CASE order, then the three lists in the order their IN clauses
            // appear, then the paging values.
            var parameterIndex = 0
            bindString(parameterIndex++, primaryQuery)
            bindString(parameterIndex++, secondaryQuery)
            bindString(parameterIndex++, primaryQuery)
            bindString(parameterIndex++, secondaryQuery)
            bindString(parameterIndex++, primaryQuery)
            bindString(parameterIndex++, secondaryQuery)
            bindString(parameterIndex++, query)
            bindString(parameterIndex++, query)
            cardIds.forEach { bindLong(parameterIndex++, it) }
            deckIds.forEach { bindLong(parameterIndex++, it) }
            typeIds.forEach { bindLong(parameterIndex++, it) }
            bindLong(parameterIndex++, limit)
            bindLong(parameterIndex++, offset)
          }
    }

    /**
     * Only card rows are read here, so lesson changes do not re-run it.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("card", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("card", listener = listener)
    }

    override fun toString(): String = "Card.sq:searchByCardIds"
  }

  private inner class SearchCountAllQuery<out T : Any>(
    public val query: String,
    public val deckIds: Collection<Long>,
    public val includeLessons: Long,
    public val primaryQuery: String,
    public val secondaryQuery: String,
    public val typeIds: Collection<Long>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val deckIdsQuery = createArguments(count = deckIds.size)
      val typeIdsQuery = createArguments(count = typeIds.size)
      // The lesson count and card count come out as two rows of the UNION ALL, and SUM adds them
      // into the one returned row; 11 fixed placeholders plus two copies of the deck list and one
      // type list.
      return driver.executeQuery(null, """
          |SELECT
          |    SUM(count) AS totalCount
          |FROM (
          |    SELECT
          |        COUNT(*) AS count
          |    FROM lesson
          |    WHERE
          |        (title LIKE ? OR chapter LIKE ?) AND
          |        learningMaterialId IN $deckIdsQuery AND
          |        del = 0 AND
          |        seedDel = 0 AND
          |        archived = 0 AND
          |        ? = 1
          |
          |    UNION ALL
          |
          |    SELECT
          |        COUNT(*) AS count
          |    FROM card
          |    WHERE
          |        (CASE
          |            WHEN ? <> '' AND ? = '' THEN primaryField LIKE ?
          |            WHEN ? <> '' AND ? = '' THEN secondaryField LIKE ?
          |            ELSE (primaryField LIKE ? OR secondaryField LIKE ?)
          |        END) AND
          |        deckId IN $deckIdsQuery AND
          |        cardTypeId IN $typeIdsQuery AND
          |        del = 0 AND
          |        seedDel = 0
          |) AS counts
          """.trimMargin(), mapper, deckIds.size + 11 + deckIds.size + typeIds.size) {
            // Same order as SearchAllQuery's binder without the created range, limit and offset,
            // which this SQL does not have.
            var parameterIndex = 0
            bindString(parameterIndex++, query)
            bindString(parameterIndex++, query)
            deckIds.forEach { bindLong(parameterIndex++, it) }
            bindLong(parameterIndex++, includeLessons)
            bindString(parameterIndex++, primaryQuery)
            bindString(parameterIndex++, secondaryQuery)
            bindString(parameterIndex++, primaryQuery)
            bindString(parameterIndex++, secondaryQuery)
            bindString(parameterIndex++, primaryQuery)
            bindString(parameterIndex++, secondaryQuery)
            bindString(parameterIndex++, query)
            bindString(parameterIndex++, query)
            deckIds.forEach { bindLong(parameterIndex++, it) }
            typeIds.forEach { bindLong(parameterIndex++, it) }
          }
    }

    override fun addListener(listener: Query.Listener) {
      driver.addListener("lesson", "card", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("lesson", "card", listener = listener)
    }

    override fun toString(): String = "Card.sq:searchCountAll"
  }

  private inner class SearchCountByCardIdsQuery<out T : Any>(
    public val primaryQuery: String,
    public val secondaryQuery: String,
    public val query: String,
    public val cardIds: Collection<Long>,
    public val deckIds: Collection<Long>,
    public val typeIds: Collection<Long>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val cardIdsQuery = createArguments(count = cardIds.size)
      val deckIdsQuery = createArguments(count = deckIds.size)
      val typeIdsQuery = createArguments(count = typeIds.size)
      // Parameter count: 8 CASE values plus the three list sizes; the single row holds the count.
      return driver.executeQuery(null, """
          |SELECT COUNT(*)
          |FROM card
          |WHERE
          |    (CASE
          |        WHEN ? <> '' AND ? = '' THEN primaryField LIKE ?
          |        WHEN ? <> '' AND ? = '' THEN secondaryField LIKE ?
          |        ELSE (primaryField LIKE ? OR secondaryField LIKE ?)
          |    END) AND
          |    id IN $cardIdsQuery AND
          |    deckId IN $deckIdsQuery AND
          |    cardTypeId IN $typeIdsQuery AND
          |    del = 0 AND
          |    seedDel = 0
          """.trimMargin(), mapper, cardIds.size + 8 + deckIds.size + typeIds.size) {
            var parameterIndex = 0
            bindString(parameterIndex++, primaryQuery)
            bindString(parameterIndex++, secondaryQuery)
            bindString(parameterIndex++, primaryQuery)
            bindString(parameterIndex++, secondaryQuery)
            bindString(parameterIndex++, primaryQuery)
            bindString(parameterIndex++, secondaryQuery)
            bindString(parameterIndex++, query)
            bindString(parameterIndex++, query)
            cardIds.forEach { bindLong(parameterIndex++, it) }
            deckIds.forEach { bindLong(parameterIndex++, it) }
            typeIds.forEach { bindLong(parameterIndex++, it) }
          }
    }

    override fun addListener(listener: Query.Listener) {
      driver.addListener("card", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("card", listener = listener)
    }

    override fun toString(): String = "Card.sq:searchCountByCardIds"
  }



    /**
     * Counts new (due = 0) live matching cards in the given decks.
     */
    private inner class SearchCountNewQuery<out T : Any>(
        private val primaryQuery: String,
        private val secondaryQuery: String,
        private val query: String,
        private val deckIds: Collection<Long>,
        mapper: (SqlCursor) -> T
    ) : Query<T>(mapper) {

        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
            // 8 CASE placeholders plus one per deck.
            val args = (deckIds.size + 8)
            // The SQL is assembled from two fragments around the placeholder list; each
            // continuation line begins with '|', so trimMargin, applied after concatenation,
            // strips the indentation and the blank first and last lines.
            val s0 = "\n          |SELECT COUNT(*)\n          |FROM card\n          |WHERE\n          |    (CASE\n          |        WHEN ? <> '' AND ? = '' THEN primaryField LIKE ?\n          |        WHEN ? <> '' AND ? = '' THEN secondaryField LIKE ?\n          |        ELSE (primaryField LIKE ? OR secondaryField LIKE ?)\n          |    END) AND\n          |    deckId IN "
            val s1 = " AND\n          |    due = 0 AND\n          |    del = 0 AND\n          |    seedDel = 0\n          "
            return driver.executeQuery(
                null,
                (s0 + createArguments(deckIds.size) + s1).trimMargin(),
                mapper,
                args,
            ) {
                var idx = 0
                bindString(idx++, primaryQuery)
                bindString(idx++, secondaryQuery)
                bindString(idx++, primaryQuery)
                bindString(idx++, secondaryQuery)
                bindString(idx++, primaryQuery)
                bindString(idx++, secondaryQuery)
                bindString(idx++, query)
                bindString(idx++, query)
                // Deck ids follow the eight strings, so with two decks they land at indices 8 and
                // 9.
                for (it in deckIds) {
                    bindLong(idx++, it)
                }
            }
        }

        override fun addListener(listener: Query.Listener) {
            driver.addListener("card", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("card", listener = listener)
        }

        override fun toString(): String = "Card.sq:searchCountNew"
    }

    /**
     * Counts live matching cards with interval >= 20 in the given decks.
     */
    private inner class SearchCountKnownQuery<out T : Any>(
        private val primaryQuery: String,
        private val secondaryQuery: String,
        private val query: String,
        private val deckIds: Collection<Long>,
        mapper: (SqlCursor) -> T
    ) : Query<T>(mapper) {

        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
            val args = (deckIds.size + 8)
            val s0 = "\n          |SELECT COUNT(*)\n          |FROM card\n          |WHERE\n          |    (CASE\n          |        WHEN ? <> '' AND ? = '' THEN primaryField LIKE ?\n          |        WHEN ? <> '' AND ? = '' THEN secondaryField LIKE ?\n          |        ELSE (primaryField LIKE ? OR secondaryField LIKE ?)\n          |    END) AND\n          |    deckId IN "
            // The only difference from SearchCountNewQuery's SQL is this fragment, which swaps due
            // = 0 for interval >= 20.
            val s1 = " AND\n          |    interval >= 20 AND\n          |    del = 0 AND\n          |    seedDel = 0\n          "
            return driver.executeQuery(
                null,
                (s0 + createArguments(deckIds.size) + s1).trimMargin(),
                mapper,
                args,
            ) {
                var idx = 0
                bindString(idx++, primaryQuery)
                bindString(idx++, secondaryQuery)
                bindString(idx++, primaryQuery)
                bindString(idx++, secondaryQuery)
                bindString(idx++, primaryQuery)
                bindString(idx++, secondaryQuery)
                bindString(idx++, query)
                bindString(idx++, query)
                for (it in deckIds) {
                    bindLong(idx++, it)
                }
            }
        }

        override fun addListener(listener: Query.Listener) {
            driver.addListener("card", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("card", listener = listener)
        }

        override fun toString(): String = "Card.sq:searchCountKnown"
    }

    /**
     * Counts live matching cards with interval < 20 and due > 0 in the given decks.
     */
    private inner class SearchCountLearningQuery<out T : Any>(
        private val primaryQuery: String,
        private val secondaryQuery: String,
        private val query: String,
        private val deckIds: Collection<Long>,
        mapper: (SqlCursor) -> T
    ) : Query<T>(mapper) {

        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
            val args = (deckIds.size + 8)
            val s0 = "\n          |SELECT COUNT(*)\n          |FROM card\n          |WHERE\n          |    (CASE\n          |        WHEN ? <> '' AND ? = '' THEN primaryField LIKE ?\n          |        WHEN ? <> '' AND ? = '' THEN secondaryField LIKE ?\n          |        ELSE (primaryField LIKE ? OR secondaryField LIKE ?)\n          |    END) AND\n          |    deckId IN "
            val s1 = " AND\n          |    interval < 20 AND\n          |    due > 0 AND\n          |    del = 0 AND\n          |    seedDel = 0\n          "
            return driver.executeQuery(
                null,
                (s0 + createArguments(deckIds.size) + s1).trimMargin(),
                mapper,
                args,
            ) {
                var idx = 0
                bindString(idx++, primaryQuery)
                bindString(idx++, secondaryQuery)
                bindString(idx++, primaryQuery)
                bindString(idx++, secondaryQuery)
                bindString(idx++, primaryQuery)
                bindString(idx++, secondaryQuery)
                bindString(idx++, query)
                bindString(idx++, query)
                for (it in deckIds) {
                    bindLong(idx++, it)
                }
            }
        }

        override fun addListener(listener: Query.Listener) {
            driver.addListener("card", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("card", listener = listener)
        }

        override fun toString(): String = "Card.sq:searchCountLearning"
    }

    /**
     * Counts like SearchCountRecentlyAddedQuery with an extra interval <= 0 condition.
     */
    private inner class SearchCountRecentlyAddedNewQuery<out T : Any>(
        private val minId: Long,
        private val primaryQuery: String,
        private val secondaryQuery: String,
        private val query: String,
        private val deckIds: Collection<Long>,
        private val typeIds: Collection<Long>,
        mapper: (SqlCursor) -> T
    ) : Query<T>(mapper) {

        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
            // minId, eight CASE values, then the deck and type lists: 9 plus both sizes.
            val args = (deckIds.size + 9) + typeIds.size
            val s0 = "\n          |SELECT COUNT(*)\n          |FROM card\n          |WHERE\n          |    id >= ? AND\n          |    (CASE\n          |        WHEN ? <> '' AND ? = '' THEN primaryField LIKE ?\n          |        WHEN ? <> '' AND ? = '' THEN secondaryField LIKE ?\n          |        ELSE (primaryField LIKE ? OR secondaryField LIKE ?)\n          |    END) AND\n          |    deckId IN "
            val s1 = " AND\n          |    cardTypeId IN "
            // Lesson-free cards only: lessonId must be NULL or empty.
            val s2 = " AND\n          |    del = 0 AND\n          |    seedDel = 0 AND\n          |    (lessonId IS NULL OR lessonId = \"\") AND\n          |    interval <= 0\n          "
            return driver.executeQuery(
                null,
                (s0 + createArguments(deckIds.size) + s1 + createArguments(typeIds.size) + s2).trimMargin(),
                mapper,
                args,
            ) {
                var idx = 0
                // minId takes index 0, shifting every CASE value one place compared with the
                // searches that bind no id.
                bindLong(idx++, minId)
                bindString(idx++, primaryQuery)
                bindString(idx++, secondaryQuery)
                bindString(idx++, primaryQuery)
                bindString(idx++, secondaryQuery)
                bindString(idx++, primaryQuery)
                bindString(idx++, secondaryQuery)
                bindString(idx++, query)
                bindString(idx++, query)
                for (it in deckIds) {
                    bindLong(idx++, it)
                }
                for (it in typeIds) {
                    bindLong(idx++, it)
                }
            }
        }

        override fun addListener(listener: Query.Listener) {
            driver.addListener("card", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("card", listener = listener)
        }

        override fun toString(): String = "Card.sq:searchCountRecentlyAddedNew"
    }

    /**
     * Counts lesson-free live matching cards with id >= minId in the given decks and types.
     */
    private inner class SearchCountRecentlyAddedQuery<out T : Any>(
        private val minId: Long,
        private val primaryQuery: String,
        private val secondaryQuery: String,
        private val query: String,
        private val deckIds: Collection<Long>,
        private val typeIds: Collection<Long>,
        mapper: (SqlCursor) -> T
    ) : Query<T>(mapper) {

        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
            val args = (deckIds.size + 9) + typeIds.size
            val s0 = "\n          |SELECT COUNT(*)\n          |FROM card\n          |WHERE\n          |    id >= ? AND\n          |    (CASE\n          |        WHEN ? <> '' AND ? = '' THEN primaryField LIKE ?\n          |        WHEN ? <> '' AND ? = '' THEN secondaryField LIKE ?\n          |        ELSE (primaryField LIKE ? OR secondaryField LIKE ?)\n          |    END) AND\n          |    deckId IN "
            val s1 = " AND\n          |    cardTypeId IN "
            val s2 = " AND\n          |    del = 0 AND\n          |    seedDel = 0 AND\n          |    (lessonId IS NULL OR lessonId = \"\")\n          "
            return driver.executeQuery(
                null,
                (s0 + createArguments(deckIds.size) + s1 + createArguments(typeIds.size) + s2).trimMargin(),
                mapper,
                args,
            ) {
                var idx = 0
                bindLong(idx++, minId)
                bindString(idx++, primaryQuery)
                bindString(idx++, secondaryQuery)
                bindString(idx++, primaryQuery)
                bindString(idx++, secondaryQuery)
                bindString(idx++, primaryQuery)
                bindString(idx++, secondaryQuery)
                bindString(idx++, query)
                bindString(idx++, query)
                for (it in deckIds) {
                    bindLong(idx++, it)
                }
                for (it in typeIds) {
                    bindLong(idx++, it)
                }
            }
        }

        override fun addListener(listener: Query.Listener) {
            driver.addListener("card", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("card", listener = listener)
        }

        override fun toString(): String = "Card.sq:searchCountRecentlyAdded"
    }

    /**
     * Paged search of live cards with interval >= 20, newest id first.
     */
    private inner class SearchKnownQuery<out T : Any>(
        private val primaryQuery: String,
        private val secondaryQuery: String,
        private val query: String,
        private val deckIds: Collection<Long>,
        private val typeIds: Collection<Long>,
        private val createdAfter: Long?,
        private val createdBefore: Long?,
        private val limit: Long,
        private val offset: Long,
        mapper: (SqlCursor) -> T
    ) : Query<T>(mapper) {

        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
            // 8 CASE values, the deck and type lists, then the created range, limit and offset: 12
            // plus both sizes.
            val args = ((deckIds.size + 12) + typeIds.size)
            val s0 = "\n          |SELECT id, deckId, interval, primaryField, secondaryField, lessonId, isSample, cardTypeId\n          |FROM card\n          |WHERE\n          |    (CASE\n          |        WHEN ? <> '' AND ? = '' THEN primaryField LIKE ?\n          |        WHEN ? <> '' AND ? = '' THEN secondaryField LIKE ?\n          |        ELSE (primaryField LIKE ? OR secondaryField LIKE ?)\n          |    END) AND\n          |    deckId IN "
            val s1 = " AND\n          |    cardTypeId IN "
            val s2 = " AND\n          |    interval >= 20 AND\n          |    created BETWEEN COALESCE(?, created) AND COALESCE(?, created) AND\n          |    del = 0 AND\n          |    seedDel = 0\n          |ORDER BY id DESC\n          |LIMIT ?\n          |OFFSET ?\n          "
            return driver.executeQuery(
                null,
                (s0 + createArguments(deckIds.size) + s1 + createArguments(typeIds.size) + s2).trimMargin(),
                mapper,
                args,
            ) {
                var idx = 0
                bindString(idx++, primaryQuery)
                bindString(idx++, secondaryQuery)
                bindString(idx++, primaryQuery)
                bindString(idx++, secondaryQuery)
                bindString(idx++, primaryQuery)
                bindString(idx++, secondaryQuery)
                bindString(idx++, query)
                bindString(idx++, query)
                for (it in deckIds) {
                    bindLong(idx++, it)
                }
                for (it in typeIds) {
                    bindLong(idx++, it)
                }
                // A null bound leaves that side of created unrestricted through COALESCE.
                bindLong(idx++, createdAfter)
                bindLong(idx++, createdBefore)
                bindLong(idx++, limit)
                bindLong(idx++, offset)
            }
        }

        override fun addListener(listener: Query.Listener) {
            driver.addListener("card", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("card", listener = listener)
        }

        override fun toString(): String = "Card.sq:searchKnown"
    }

  /**
   * Paged search of live cards with interval < 20 and due > 0; it binds by computed position
   * instead of a running counter, and those positions must stay in step with the SQL.
   */
  private inner class SearchLearningQuery<out T : Any>(
    private val primaryQuery: String,
    private val secondaryQuery: String,
    private val query: String,
    private val deckIds: Collection<Long>,
    private val typeIds: Collection<Long>,
    private val createdAfter: Long?,
    private val createdBefore: Long?,
    private val limit: Long,
    private val offset: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("card", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("card", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val deckIdParams = createArguments(deckIds.size)
      val typeIdParams = createArguments(typeIds.size)
      return driver.executeQuery(null, """
          |SELECT id, deckId, interval, primaryField, secondaryField, lessonId, isSample, cardTypeId
          |FROM card
          |WHERE
          |    (CASE
          |        WHEN ? <> '' AND ? = '' THEN primaryField LIKE ?
          |        WHEN ? <> '' AND ? = '' THEN secondaryField LIKE ?
          |        ELSE (primaryField LIKE ? OR secondaryField LIKE ?)
          |    END) AND
          |    deckId IN $deckIdParams AND
          |    cardTypeId IN $typeIdParams AND
          |    interval < 20 AND
          |    due > 0 AND
          |    created BETWEEN COALESCE(?, created) AND COALESCE(?, created) AND
          |    del = 0 AND
          |    seedDel = 0
          |ORDER BY id DESC
          |LIMIT ?
          |OFFSET ?
          """.trimMargin(), mapper, 12 + deckIds.size + typeIds.size) {
            bindString(0, primaryQuery)
            bindString(1, secondaryQuery)
            bindString(2, primaryQuery)
            bindString(3, secondaryQuery)
            bindString(4, primaryQuery)
            bindString(5, secondaryQuery)
            bindString(6, query)
            bindString(7, query)
            // Example with two decks and one type: decks at 8 and 9, type at 10, createdAfter 11,
            // createdBefore 12, limit 13, offset 14, which is 12 + 2 + 1 = 15 placeholders.
            deckIds.forEachIndexed { index, deckId ->
            bindLong(index + 8, deckId)
            }
            typeIds.forEachIndexed { index, typeId ->
            bindLong(index + 8 + deckIds.size, typeId)
            }
            bindLong(8 + deckIds.size + typeIds.size, createdAfter)
            bindLong(9 + deckIds.size + typeIds.size, createdBefore)
            bindLong(10 + deckIds.size + typeIds.size, limit)
            bindLong(11 + deckIds.size + typeIds.size, offset)
          }
    }

    override fun toString(): String = "Card.sq:searchLearning"
  }

  /**
   * Same layout and binding positions as SearchLearningQuery, with due = 0 as the only state
   * filter.
   */
  private inner class SearchNewQuery<out T : Any>(
    private val primaryQuery: String,
    private val secondaryQuery: String,
    private val query: String,
    private val deckIds: Collection<Long>,
    private val typeIds: Collection<Long>,
    private val createdAfter: Long?,
    private val createdBefore: Long?,
    private val limit: Long,
    private val offset: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("card", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("card", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val deckIdParams = createArguments(deckIds.size)
      val typeIdParams = createArguments(typeIds.size)
      return driver.executeQuery(null, """
          |SELECT id, deckId, interval, primaryField, secondaryField, lessonId, isSample, cardTypeId
          |FROM card
          |WHERE
          |    (CASE
          |        WHEN ? <> '' AND ? = '' THEN primaryField LIKE ?
          |        WHEN ? <> '' AND ? = '' THEN secondaryField LIKE ?
          |        ELSE (primaryField LIKE ? OR secondaryField LIKE ?)
          |    END) AND
          |    deckId IN $deckIdParams AND
          |    cardTypeId IN $typeIdParams AND
          |    due = 0 AND
          |    created BETWEEN COALESCE(?, created) AND COALESCE(?, created) AND
          |    del = 0 AND
          |    seedDel = 0
          |ORDER BY id DESC
          |LIMIT ?
          |OFFSET ?
          """.trimMargin(), mapper, 12 + deckIds.size + typeIds.size) {
            bindString(0, primaryQuery)
            bindString(1, secondaryQuery)
            bindString(2, primaryQuery)
            bindString(3, secondaryQuery)
            bindString(4, primaryQuery)
            bindString(5, secondaryQuery)
            bindString(6, query)
            bindString(7, query)
            deckIds.forEachIndexed { index, deckId ->
            bindLong(index + 8, deckId)
            }
            typeIds.forEachIndexed { index, typeId ->
            bindLong(index + 8 + deckIds.size, typeId)
            }
            bindLong(8 + deckIds.size + typeIds.size, createdAfter)
            bindLong(9 + deckIds.size + typeIds.size, createdBefore)
            bindLong(10 + deckIds.size + typeIds.size, limit)
            bindLong(11 + deckIds.size + typeIds.size, offset)
          }
    }

    override fun toString(): String = "Card.sq:searchNew"
  }

  /**
   * Lesson-free live cards with id >= minId and interval <= 0, paged newest id first.
   */
  private inner class SearchRecentlyAddedNewQuery<out T : Any>(
    private val minId: Long,
    private val primaryQuery: String,
    private val secondaryQuery: String,
    private val query: String,
    private val deckIds: Collection<Long>,
    private val typeIds: Collection<Long>,
    private val createdAfter: Long?,
    private val createdBefore: Long?,
    private val limit: Long,
    private val offset: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("card", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("card", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val deckIdParams = createArguments(deckIds.size)
      val typeIdParams = createArguments(typeIds.size)
      return driver.executeQuery(null, """
          |SELECT id, deckId, interval, primaryField, secondaryField, lessonId, isSample, cardTypeId
          |FROM card
          |WHERE
          |    id >= ? AND
          |    (CASE
          |        WHEN ? <> '' AND ? = '' THEN primaryField LIKE ?
          |        WHEN ? <> '' AND ? = '' THEN secondaryField LIKE ?
          |        ELSE (primaryField LIKE ? OR secondaryField LIKE ?)
          |    END) AND
          |    deckId IN $deckIdParams AND
          |    cardTypeId IN $typeIdParams AND
          |    created BETWEEN COALESCE(?, created) AND COALESCE(?, created) AND
          |    del = 0 AND
          |    seedDel = 0 AND
          |    (lessonId IS NULL OR lessonId = "") AND
          |    interval <= 0
          |ORDER BY id DESC
          |LIMIT ?
          |OFFSET ?
          """.trimMargin(), mapper, 13 + deckIds.size + typeIds.size) {
            // minId occupies index 0, so the strings sit at 1-8 and the lists start at 9. Example
            // with one deck and two types: deck at 9, types at 10 and 11, created bounds at 12 and
            // 13, limit 14, offset 15, 16 placeholders = 13 + 1 + 2.
            bindLong(0, minId)
            bindString(1, primaryQuery)
            bindString(2, secondaryQuery)
            bindString(3, primaryQuery)
            bindString(4, secondaryQuery)
            bindString(5, primaryQuery)
            bindString(6, secondaryQuery)
            bindString(7, query)
            bindString(8, query)
            deckIds.forEachIndexed { index, deckId ->
            bindLong(index + 9, deckId)
            }
            typeIds.forEachIndexed { index, typeId ->
            bindLong(index + 9 + deckIds.size, typeId)
            }
            bindLong(9 + deckIds.size + typeIds.size, createdAfter)
            bindLong(10 + deckIds.size + typeIds.size, createdBefore)
            bindLong(11 + deckIds.size + typeIds.size, limit)
            bindLong(12 + deckIds.size + typeIds.size, offset)
          }
    }

    override fun toString(): String = "Card.sq:searchRecentlyAddedNew"
  }

  /**
   * Same as SearchRecentlyAddedNewQuery without the interval filter, with the same binding
   * positions.
   */
  private inner class SearchRecentlyAddedQuery<out T : Any>(
    private val minId: Long,
    private val primaryQuery: String,
    private val secondaryQuery: String,
    private val query: String,
    private val deckIds: Collection<Long>,
    private val typeIds: Collection<Long>,
    private val createdAfter: Long?,
    private val createdBefore: Long?,
    private val limit: Long,
    private val offset: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("card", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("card", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val deckIdParams = createArguments(deckIds.size)
      val typeIdParams = createArguments(typeIds.size)
      return driver.executeQuery(null, """
          |SELECT id, deckId, interval, primaryField, secondaryField, lessonId, isSample, cardTypeId
          |FROM card
          |WHERE
          |    id >= ? AND
          |    (CASE
          |        WHEN ? <> '' AND ? = '' THEN primaryField LIKE ?
          |        WHEN ? <> '' AND ? = '' THEN secondaryField LIKE ?
          |        ELSE (primaryField LIKE ? OR secondaryField LIKE ?)
          |    END) AND
          |    deckId IN $deckIdParams AND
          |    cardTypeId IN $typeIdParams AND
          |    created BETWEEN COALESCE(?, created) AND COALESCE(?, created) AND
          |    del = 0 AND
          |    seedDel = 0 AND
          |    (lessonId IS NULL OR lessonId = "")
          |ORDER BY id DESC
          |LIMIT ?
          |OFFSET ?
          """.trimMargin(), mapper, 13 + deckIds.size + typeIds.size) {
            bindLong(0, minId)
            bindString(1, primaryQuery)
            bindString(2, secondaryQuery)
            bindString(3, primaryQuery)
            bindString(4, secondaryQuery)
            bindString(5, primaryQuery)
            bindString(6, secondaryQuery)
            bindString(7, query)
            bindString(8, query)
            deckIds.forEachIndexed { index, deckId ->
            bindLong(index + 9, deckId)
            }
            typeIds.forEachIndexed { index, typeId ->
            bindLong(index + 9 + deckIds.size, typeId)
            }
            bindLong(9 + deckIds.size + typeIds.size, createdAfter)
            bindLong(10 + deckIds.size + typeIds.size, createdBefore)
            bindLong(11 + deckIds.size + typeIds.size, limit)
            bindLong(12 + deckIds.size + typeIds.size, offset)
          }
    }

    override fun toString(): String = "Card.sq:searchRecentlyAdded"
  }
}

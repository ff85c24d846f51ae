package app.sync

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

class CardQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  private inner class GetQuery<out T : Any>(
    public val id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      // Listeners are keyed by table name, so only writes to "card" re-run this query.
      driver.addListener("card", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("card", listener = listener)
    }

    /**
     * One row when the id exists, none otherwise. Deleted rows are not filtered, so callers see
     * del and seedDel as stored.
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

    /**
     * Returns no row when the card id does not exist.
     */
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

  private inner class GetDeckLanguageByCardIdQuery<out T : Any>(
    public val cardId: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      // Registers on both "card" and "deck" because the result joins them; a change to a deck's
      // lang must re-run this query too.
      driver.addListener("card", "deck", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      // Must remove the same set of tables that addListener registered, or the listener stays
      // attached to "deck".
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

    /**
     * Leaves out deleted and seed-deleted cards. The column order must match the order the mapper
     * reads by index.
     */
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

    /**
     * Differs from the full-access deck count only by isSample = 1. COUNT(*) always yields exactly
     * one row, 0 when nothing matches.
     */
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

    /**
     * A card counts here only when due = 0 and it is neither deleted nor seed-deleted.
     */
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

  private inner class NewCountForCourseFreeTrialOnlyAccessQuery<out T : Any>(
    public val learningMaterialId: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      // "lesson" is listened to because of the join. A card only counts when its lessonId matches
      // an existing lesson row, so cards without a lesson are left out.
      driver.addListener("card", "lesson", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("card", "lesson", listener = listener)
    }

    /**
     * Same count as the full-access course query, with isSample = 1 added, so it never exceeds
     * that count.
     */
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

    /**
     * Cards come in lesson position order, then card position within a lesson. Unlike the course
     * counts, this filter has no seedDel condition, so results may include rows those counts skip.
     */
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

    /**
     * Returns only id, lessonId and isSample, in lesson then card position order. The inner join
     * drops cards whose lessonId has no matching lesson.
     */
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

    /**
     * Same filter as the full-access deck count, returning ids instead of a count.
     */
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

    /**
     * The SQL text changes with deckIds.size, so no fixed identifier is passed and the driver
     * cannot reuse one cached statement for every call.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // One "?" placeholder per deck id, e.g. "(?,?,?)"
      val deckIdsIndexes = createArguments(count = deckIds.size)
      // Rows come newest id first, never below the given id, and are paged by LIMIT and OFFSET.
      // Only cards with no lesson match.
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
        // Bind order must follow the placeholder order: id at 0, deck ids at 1..n, limit at n+1,
        // offset at n+2. With three deck ids there are 6 parameters, limit is bound at 4 and
        // offset at 5.
        bindLong(0, id)
        deckIds.forEachIndexed { index, deckId_ ->
            bindLong(index + 1, deckId_)
          }
        // Limit and offset come after the IN list, so their indexes shift with the number of deck
        // ids.
        bindLong(1 + deckIds.size, limit)
        bindLong(2 + deckIds.size, offset)
      }
    }

    override fun toString(): String = "Card.sq:recentlyAdded"
  }
}

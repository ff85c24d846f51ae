package app.sync

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

@Suppress("UNCHECKED_CAST")
class CardQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Pages through non-deleted cards with interval below 20 and due above 0, newest id first,
   * filtered by text, deck, card type and an optional creation window.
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
    /**
     * Registering on the "card" table lets any write to that table notify listeners so this query
     * can be re-run.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("card", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("card", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> R): QueryResult<R> {
      // The placeholder lists are rebuilt on every run because their length follows the collection
      // sizes.
      val deckIdParams = createArguments(deckIds.size)
      val typeIdParams = createArguments(typeIds.size)
      // A null identifier leaves the statement uncached, since the SQL text varies with the
      // collection sizes. The count 12 covers the eight text slots, two creation bounds, limit and
      // offset.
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
            // Slots 0-5 select the CASE branch. If only primaryQuery is non-empty, primaryField is
            // matched against it. If only secondaryQuery is non-empty, secondaryField is matched.
            // Otherwise query is tried on both fields.
            bindString(0, primaryQuery)
            bindString(1, secondaryQuery)
            bindString(2, primaryQuery)
            bindString(3, secondaryQuery)
            bindString(4, primaryQuery)
            bindString(5, secondaryQuery)
            // The patterns go to LIKE as given, so the caller must add any % wildcards. Without
            // them a field has to match the whole pattern.
            bindString(6, query)
            bindString(7, query)
            // Deck ids start at slot 8 and type ids follow directly. With 2 decks and 3 types,
            // decks take slots 8-9, types 10-12, the creation bounds 13-14, limit 15 and offset
            // 16, 17 in all.
            deckIds.forEachIndexed { index, deckId ->
            bindLong(index + 8, deckId)
            }
            typeIds.forEachIndexed { index, typeId ->
            bindLong(index + 8 + deckIds.size, typeId)
            }
            // A null bound falls back to the row's own created value, so that side of the window
            // is open. Both bounds are inclusive.
            bindLong(8 + deckIds.size + typeIds.size, createdAfter)
            bindLong(9 + deckIds.size + typeIds.size, createdBefore)
            // Offset paging only stays stable because rows are ordered by the unique id.
            bindLong(10 + deckIds.size + typeIds.size, limit)
            bindLong(11 + deckIds.size + typeIds.size, offset)
          }
    }

    override fun toString(): String = "Card.sq:searchLearning"
  }

  /**
   * Same binding layout as SearchLearningQuery, but only cards with due = 0 are returned.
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

    override fun <R> execute(mapper: (SqlCursor) -> R): QueryResult<R> {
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
   * Lists cards with id at or above minId that have no lessonId and interval <= 0. The minId slot
   * comes first, so every later slot is one higher than in SearchNewQuery.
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

    override fun <R> execute(mapper: (SqlCursor) -> R): QueryResult<R> {
      val deckIdParams = createArguments(deckIds.size)
      val typeIdParams = createArguments(typeIds.size)
      // The count is 13 because minId adds one slot to the twelve fixed ones.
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
            bindLong(0, minId)
            bindString(1, primaryQuery)
            bindString(2, secondaryQuery)
            bindString(3, primaryQuery)
            bindString(4, secondaryQuery)
            bindString(5, primaryQuery)
            bindString(6, secondaryQuery)
            bindString(7, query)
            bindString(8, query)
            // Deck ids start at slot 9 here. With 2 decks and 3 types, offset lands at 12 + 5 =
            // 17.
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
   * Same as SearchRecentlyAddedNewQuery without the interval filter, so cards of any interval with
   * no lessonId are included.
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

    override fun <R> execute(mapper: (SqlCursor) -> R): QueryResult<R> {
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

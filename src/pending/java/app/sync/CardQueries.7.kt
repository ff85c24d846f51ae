package app.sync

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

// Card queries: four inner search queries over lessons and cards: search all, search by card
// ids, count all and count by card ids. Each builds its SQL text, binds its arguments and
// registers table listeners.
public class CardQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {


  /**
   * Lessons and cards share one row shape. Columns a table lacks are NULL, and source tells which
   * table a row came from.
   */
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
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // One placeholder per element. The deck list appears in both branches, so its ids are bound
      // twice.
      val deckIdsQuery = createArguments(count = deckIds.size)
      val typeIdsQuery = createArguments(count = typeIds.size)
      // The parameter count must equal the placeholders: each deck list once per branch, plus 3
      // fixed in the lesson branch and 12 in the card branch (8 CASE, 2 created, limit, offset).
      // With 2 decks and 3 types that is 2 + 15 + 2 + 3 = 22. The null identifier fits SQL text
      // whose length changes with the collection sizes.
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
            // Binds go strictly in placeholder order as the SQL text reads, so reordering or
            // adding a condition in the SQL needs the same change here.
            var parameterIndex = 0
            bindString(parameterIndex++, query)
            bindString(parameterIndex++, query)
            deckIds.forEach { bindLong(parameterIndex++, it) }
            // Matched against "? = 1": any value other than 1 drops every lesson row, leaving only
            // cards.
            bindLong(parameterIndex++, includeLessons)
            // These six binds fill the CASE in two triples and a pair. Primary, secondary, primary
            // matches primaryField when only primaryQuery is non-empty. Secondary, primary,
            // secondary matches secondaryField when only secondaryQuery is non-empty. In any other
            // case the two query binds below are matched against both fields.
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
            // A null bound makes COALESCE fall back to the row's own created, so that side of the
            // range is open. Both null keeps every card whose created is not NULL.
            bindLong(parameterIndex++, createdFrom)
            bindLong(parameterIndex++, createdTo)
            bindLong(parameterIndex++, limit)
            bindLong(parameterIndex++, offset)
          }
    }

    /**
     * Watches both tables because both feed the result, so a write to either re-runs the query.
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
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val cardIdsQuery = createArguments(count = cardIds.size)
      val deckIdsQuery = createArguments(count = deckIds.size)
      val typeIdsQuery = createArguments(count = typeIds.size)
      // The parameter count is the 8 CASE binds plus limit and offset, plus one per card, deck and
      // type id. A card must satisfy all three id lists at once.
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
     * Only the card table is read here, so lesson writes do not re-run it.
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
      // The parameter count is 3 fixed plus the deck ids for the lesson branch, then 8 CASE binds
      // plus deck and type ids for the card branch. With 2 decks and 3 types that is 2 + 11 + 2 +
      // 3 = 18. Each COUNT yields 0 rather than NULL, so SUM of the two rows always returns a
      // number. It reads 0 for lessons when includeLessons is not 1.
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
      // Eight fixed binds from the CASE, with no limit or offset, plus one per id in each list.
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

}

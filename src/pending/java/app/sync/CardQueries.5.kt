package app.sync

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Each write or read passes a numeric identifier with its SQL, and SQLDelight caches the prepared
 * statement under it. Every statement in this class therefore needs its own distinct value.
 */
public class CardQueries(driver: SqlDriver) : TransacterImpl(driver) {

    /**
     * Sets del and resets serverMod to -1 on every card in the deck, including cards that already
     * have a nonzero del. Those cards get their del overwritten too.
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
            // Bind positions are 0-based and follow the order of the ? marks. The parameter count
            // passed above (2) must match them.
            bindLong(0, del)
            bindLong(1, deckId)
        }
        // The update must finish before listeners are told, or a re-run query could still see the
        // old rows.
        result.await()
        // Reuses the update's identifier and signals the "card" table. Every live query listening
        // on "card" then re-executes, whatever deck it filters on.
        notifyQueries(-878627588) { emit ->
            emit("card")
        }
    }

    public fun searchCards(
        primaryQuery: String,
        secondaryQuery: String,
        query: String,
        deckIds: Collection<*>,
    ): Query<Long> = SearchCountNewQuery(primaryQuery, secondaryQuery, query, deckIds) { cursor ->
        readIdColumn(cursor)
    }

    /**
     * Counts only cards with both del = 0 and seedDel = 0. A deck with no such cards gives 0, not
     * an empty result.
     */
    public fun countForDeck(deckId: Long): Query<Long> = CountForDeckQuery(deckId) { cursor ->
        readCountColumn(cursor)
    }

    /**
     * Listens on the whole "card" table, so a change to any deck makes this count re-run.
     */
    private inner class CountForDeckQuery<out T : Any>(
        private val deckId: Long,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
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
         * The tables listened to must cover every table the SQL reads. If one is left out, its
         * changes never refresh the query.
         */
        override fun addListener(listener: Query.Listener): Unit =
                driver.addListener("card", listener = listener)

        override fun removeListener(listener: Query.Listener): Unit =
                driver.removeListener("card", listener = listener)

        override fun toString(): String = "Card.sq:countForDeck"
    }

    public fun searchCardsByType(
        minId: Long,
        primaryQuery: String,
        secondaryQuery: String,
        query: String,
        deckIds: Collection<*>,
        typeIds: Collection<*>,
    ): Query<Long> = SearchCountRecentlyAddedQuery(minId, primaryQuery, secondaryQuery, query,
            deckIds, typeIds) { cursor ->
        readRowId(cursor)
    }

    /**
     * The inner join drops cards whose lessonId has no matching lesson row. Rows come out grouped
     * by lesson position, then by card position within the lesson.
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
         * Also listens on "lesson", because lesson.pos drives the ordering and the join can add or
         * drop rows.
         */
        override fun addListener(listener: Query.Listener): Unit =
                driver.addListener("card", "lesson", listener = listener)

        override fun removeListener(listener: Query.Listener): Unit =
                driver.removeListener("card", "lesson", listener = listener)

        override fun toString(): String = "Card.sq:cardsForCourse"
    }

    /**
     * dueMax is inclusive, and balancedDue must be above 0. With dueMax 100, cards with
     * balancedDue 1 through 100 match, while 0, negatives and 101 do not.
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
     * Uses the same WHERE clause as DueForDeckQuery and DueCountForDeckQuery. If these filters
     * change together, the count stays equal to the number of rows listed.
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
     * Same due window as the deck queries (0 < balancedDue <= dueMax), but chosen by course
     * through the lesson join. Rows come in lesson order, then card order.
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
            |WHERE card.balancedDue <= ? AND card.balancedDue > 0 AND card.del = 0 AND learningMaterialId = ?
            |ORDER BY lesson.pos, card.pos
            """.trimMargin(),
            mapper,
            2
        ) {
            bindLong(0, dueMax)
            bindLong(1, courseId)
        }

        override fun addListener(listener: Query.Listener): Unit =
                driver.addListener("card", "lesson", listener = listener)

        override fun removeListener(listener: Query.Listener): Unit =
                driver.removeListener("card", "lesson", listener = listener)

        override fun toString(): String = "Card.sq:dueCardsForCourse"
    }

    /**
     * For the same dueMax and deckId, this equals the row count of DueForDeckQuery.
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
     * The match is exact on both fields and skips deleted rows. Several ids can come back when
     * cards share both values.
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
            // Both strings are bound as given, with no trimming or case folding.
            bindString(0, primaryField)
            bindString(1, secondaryField)
        }

        override fun addListener(listener: Query.Listener): Unit =
                driver.addListener("card", listener = listener)

        override fun removeListener(listener: Query.Listener): Unit =
                driver.removeListener("card", listener = listener)

        override fun toString(): String = "Card.sq:findIdByPrimaryAndSecondary"
    }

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
     * Has no del or seedDel filter, so deleted cards still report their type. An unknown id gives
     * an empty result.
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
     * A row qualifies if either mod or del is strictly greater than the threshold. With threshold
     * 500, a row with mod 500 and del 0 is left out, while one with mod 400 and del 501 is
     * included.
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
            // The same value is bound twice because each ? mark takes its own positional argument.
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
     * The due range is half-open, [dueStart, dueEnd). With 10 and 20, due 10 is included and 20 is
     * not, and equal bounds return nothing. This filters on due, not balancedDue.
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
}

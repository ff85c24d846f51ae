/*
 * Reads and writes a `review` table through a SqlDriver, using its `serverMod` column as an upload
 * flag. `deleteReview`, `markDeckReviewsDeleted`, `markModified` and `insertReviewNoServerCall`
 * set `serverMod` to -1. `selectReviewsToUpload` reads those rows back, and `markIdsUploaded` sets
 * them to 0. Every write awaits its statement and then calls `notifyQueries` with `"review"`, so
 * any live Query whose `addListener` registered on that table is told to re-run. Reads are Query
 * subclasses that build and bind their SQL inside `execute`. Each has a generic overload taking a
 * cursor-to-value mapper and a plain overload passing a fixed row constructor.
 */
package qh

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.sync.GetLatestReviewByType
import app.sync.LongTriple
import app.sync.Review
import app.sync.TimeTakenAfter
import app.sync.TripleRow

/**
 * Extends TransacterImpl, which supplies the `driver` and the inherited `notifyQueries` used after
 * each write below.
 */
class CardDao(driver: SqlDriver) : TransacterImpl(driver) {
    
    /**
     * Flags the row as deleted by storing `del` rather than removing it, and sets `serverMod` to
     * -1 so `selectReviewsToUpload` returns it again.
     */
    final suspend fun deleteReview(del: Long, id: Long) {
        driver.execute(1919114155, """
      |UPDATE review
      |SET del = ?, serverMod = -1
      |WHERE id = ?
      """.trimMargin(), 2) {
            bindLong(0, del)
            bindLong(1, id)
        }.await()
        // Runs only after `await`, so listeners re-query once the update has finished.
        notifyQueries(1919114155) { emit ->
            emit("review")
        }
    }
    
    /**
     * Marks every review on the given `day` whose deck has the given `learningMaterialId`, and
     * queues those rows for upload through `serverMod` -1.
     */
    final suspend fun markDeckReviewsDeleted(del: Long, learningMaterialId: Long?, day: Long) {
        // A null learningMaterialId only matches with IS, not with =
        driver.execute(null, """
        |UPDATE review
        |SET del = ?, serverMod = -1
        |WHERE deckId IN (
        |    SELECT id FROM deck WHERE learningMaterialId ${ if (learningMaterialId == null) "IS" else "=" } ?
        |) AND day = ?
        """.trimMargin(), 3) {
            bindLong(0, del)
            // With a null `learningMaterialId` this binds NULL, and the SQL text above reads `IS
            // ?`, so decks whose `learningMaterialId` is NULL match; `= ?` with NULL would match
            // no deck.
            bindLong(1, learningMaterialId)
            bindLong(2, day)
        }.await()
        notifyQueries(1908970201) { emit ->
            emit("review")
        }
    }
    
    /**
     * Clears the upload flag for the given ids, so they drop out of `selectReviewsToUpload` until
     * a later write sets -1 again.
     */
    final suspend fun markIdsUploaded(ids: Collection<Long>) {
        // Builds one placeholder per id, for example three ids give `(?, ?, ?)`, so the statement
        // text depends on the collection size and is passed with a null identifier.
        val idsArgument = createArguments(count = ids.size)
        driver.execute(null, """
        |UPDATE review
        |SET serverMod = 0
        |WHERE id IN $idsArgument
        """.trimMargin(), ids.size) {
            // Binds ids in the collection's iteration order from index 0, matching the
            // placeholders left to right.
            var startIndex = 0
            ids.forEach {
                bindLong(startIndex++, it)
            }
        }.await()
        notifyQueries(-2048781509) { emit ->
            emit("review")
        }
    }
    
    /**
     * Wraps each row of the per-deck, per-type card count for one day as a LongTriple.
     */
    fun selectTriplesById(day: Long): Query<LongTriple> = selectTriples(day) { long1, long2, long3 ->
        LongTriple(
            long1,
            long2,
            long3
        )
    }
    
    /**
     * Reads the three columns of `OverviewQuery` as deck id, type and count. The `!!` throws if
     * any column comes back null.
     */
    fun <T: Any> selectTriples(day: Long, mapper: (deckId: Long, type: Long, count: Long) -> T): Query<T> = OverviewQuery(day) { cursor ->
        mapper(
            cursor.getLong(0)!!,
            cursor.getLong(1)!!,
            cursor.getLong(2)!!
        )
    }
    
    /**
     * Gives, for one card, the latest day per review type. `day` reaches the mapper as nullable
     * because column 1 is read without `!!`.
     */
    fun <T: Any> selectPairsById(cardId: Long, mapper: (type: Long, day: Long?) -> T): Query<T> = LatestByTypeQuery(cardId) { cursor ->
        mapper(
            cursor.getLong(0)!!,
            cursor.getLong(1)
        )
    }
    
    /**
     * `INSERT OR REPLACE` replaces any row that conflicts with the new one. Unlike the other
     * writes, it keeps the caller's `serverMod` and `del` as given.
     */
    final suspend fun insertReviewSuspend(
        id: Long?,
        mod: Long,
        serverMod: Long,
        del: Long,
        day: Long,
        interval: Double,
        factor: Double,
        cardId: Long,
        deckId: Long,
        duration: Double,
        type: Long,
        lapseIndex: Long,
    ) {
        driver.execute(-1800006453, """
      |INSERT OR REPLACE INTO review(
      |    id, mod, serverMod, del, day, interval, factor, cardId, deckId, duration, type, lapseIndex
      |)
      |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
      """.trimMargin(), 12){
            // Bind indices 0 to 11 follow the column list in the INSERT exactly; reordering either
            // side silently shifts values into the wrong columns.
            bindLong(0, id)
            bindLong(1, mod)
            bindLong(2, serverMod)
            bindLong(3, del)
            bindLong(4, day)
            bindDouble(5, interval)
            bindDouble(6, factor)
            bindLong(7, cardId)
            bindLong(8, deckId)
            bindDouble(9, duration)
            bindLong(10, type)
            bindLong(11, lapseIndex)
        }.await()
        notifyQueries(-1800006453) { emit ->
            emit("review")
        }
    }
    
    /**
     * Restores a row to not-deleted (`del` = 0), stamps the new `mod` and queues it for upload.
     */
    final suspend fun markModified(newMod: Long, id: Long) {
        driver.execute(948479922, """
      |UPDATE review
      |SET del = 0, mod = ?, serverMod = -1
      |WHERE id = ?
      """.trimMargin(), 2){
            bindLong(0, newMod)
            bindLong(1, id)
        }.await()
        notifyQueries(948479922) { emit ->
            emit("review")
        }
    }
    
    /**
     * Wraps the total duration of non-deleted reviews with id at or above `minimumId` as a
     * TimeTakenAfter.
     */
    fun selectDoublesById(minimumId: Long): Query<TimeTakenAfter> = selectDoubles(minimumId) {
        TimeTakenAfter(
            it
        )
    }
    
    /**
     * `SUM` over no matching rows returns one row holding NULL, so the mapper takes `Double?`. For
     * example, a `minimumId` above every id yields `mapper(null)`.
     */
    fun <T: Any> selectDoubles(minimumId: Long, mapper: (Double?) -> T): Query<T> = TimeTakenAfterQuery(minimumId) { cursor ->
        mapper(cursor.getDouble(0))
    }
    
    /**
     * Fixes `serverMod` at -1 and `del` at 0 in the SQL itself, so only 10 values are bound. If
     * the row conflicts with an existing key, this plain INSERT fails rather than replacing it as
     * `insertReviewSuspend` does.
     */
    final suspend fun insertReviewNoServerCall(
        id: Long?,
        mod: Long,
        day: Long,
        interval: Double,
        factor: Double,
        cardId: Long,
        deckId: Long,
        duration: Double,
        type: Long,
        lapseIndex: Long,
    ) {
        driver.execute(778517710,
            """
      |INSERT INTO review(
      |    id, mod, serverMod, del, day, interval, factor, cardId, deckId, duration, type, lapseIndex
      |)
      |VALUES (?, ?, -1, 0, ?, ?, ?, ?, ?, ?, ?, ?)
      """.trimMargin(),
            10){
            // The indices skip the two fixed columns: `day` is bound at 2 although it is the fifth
            // column listed.
            bindLong(0, id)
            bindLong(1, mod)
            bindLong(2, day)
            bindDouble(3, interval)
            bindDouble(4, factor)
            bindLong(5, cardId)
            bindLong(6, deckId)
            bindDouble(7, duration)
            bindLong(8, type)
            bindLong(9, lapseIndex)
        }.await()
        notifyQueries(778517710) { emit ->
            emit("review")
        }
    }
    
    /**
     * Wraps each type and latest-day pair as a GetLatestReviewByType.
     */
    fun selectPairsByIdQuery(cardId: Long): Query<GetLatestReviewByType> = selectPairsById(cardId) { long1, long2 ->
        GetLatestReviewByType(
            long1,
            long2
        )
    }
    
    /**
     * Returns every row waiting for upload, that is with `serverMod` -1, as a Review.
     */
    fun selectReviewsToUpload(): Query<Review> = selectReviewsToUploadMapped(::Review)
    
    /**
     * The SELECT lists the columns in the mapper's parameter order, and each `!!` throws if that
     * column is null in a row.
     */
    fun <T: Any> selectReviewsToUploadMapped(mapper: (id: Long, mod: Long, serverMod: Long, del: Long, day: Long, interval: Double, factor: Double, cardId: Long, deckId: Long, duration: Double, type: Long, lapseIndex: Long) -> T): Query<T> =
        Query(-1869440108, arrayOf("review"), driver, "Review.sq", "getReviewsToUpload", """
      |SELECT review.id, review.mod, review.serverMod, review.del, review.day, review.interval, review.factor, review.cardId, review.deckId, review.duration, review.type, review.lapseIndex FROM review
      |WHERE serverMod = -1
      """.trimMargin()) { cursor ->
            mapper(
                cursor.getLong(0)!!,
                cursor.getLong(1)!!,
                cursor.getLong(2)!!,
                cursor.getLong(3)!!,
                cursor.getLong(4)!!,
                cursor.getDouble(5)!!,
                cursor.getDouble(6)!!,
                cursor.getLong(7)!!,
                cursor.getLong(8)!!,
                cursor.getDouble(9)!!,
                cursor.getLong(10)!!,
                cursor.getLong(11)!!
            )
        }
    
    /**
     * Counts reviews whose type is in `type` and whose `mod` lies within `start` and `end`; a null
     * bound leaves that side open.
     */
    fun selectLongByType(
        start: Long?,
        end: Long?,
        type: Collection<Long>,
    ): Query<Long> = SelectLongByTypeQuery(start, end, type) { cursor ->
        cursor.getLong(0)!!
    }
    
    /**
     * Counts distinct cards reviewed on `day`, with a type in `type`, in decks whose `lang`
     * matches.
     */
    fun selectLongByLang(
        lang: String,
        type: Collection<Long>,
        day: Long,
    ): Query<Long> = SelectLongByLangQuery(lang, type, day) { cursor ->
        cursor.getLong(0)!!
    }
    
    /**
     * Gives per-day distinct-card counts for one language, mapped to TripleRow.
     */
    fun selectCountsByLang(
        modFrom: Long?,
        modTo: Long?,
        lang: String,
        type: Collection<Long>,
    ): Query<TripleRow> =
        selectCountsByLang(modFrom, modTo, lang, type, ::TripleRow)
    
    /**
     * Reads the `mod`, `day` and count columns of `SelectCountsByLangQuery`, in that order.
     */
    fun <T: Any> selectCountsByLang(
        modFrom: Long?,
        modTo: Long?,
        lang: String,
        type: Collection<Long>,
        mapper: (mod: Long, day: Long, reviewCount: Long) -> T,
    ):
            Query<T> = SelectCountsByLangQuery(modFrom, modTo, lang, type) { cursor ->
        mapper(
            cursor.getLong(0)!!,
            cursor.getLong(1)!!,
            cursor.getLong(2)!!
        )
    }
    
    /**
     * Returns rows whose `mod` or `del` exceeds `minimumId`, as Review objects.
     */
    fun selectReviewsById(minimumId: Long): Query<Review> =
        selectReviewsById(minimumId, ::Review)
    
    fun <T: Any> selectReviewsById(
        minimumId: Long,
        mapper: (id: Long, mod: Long, serverMod: Long, del: Long, day: Long, interval: Double, factor: Double, cardId: Long, deckId: Long, duration: Double, type: Long, lapseIndex: Long) -> T,
    ): Query<T> = BuildReviewListener({ cursor ->
        mapper(
            cursor.getLong(0)!!,
            cursor.getLong(1)!!,
            cursor.getLong(2)!!,
            cursor.getLong(3)!!,
            cursor.getLong(4)!!,
            cursor.getDouble(5)!!,
            cursor.getDouble(6)!!,
            cursor.getLong(7)!!,
            cursor.getLong(8)!!,
            cursor.getDouble(9)!!,
            cursor.getLong(10)!!,
            cursor.getLong(11)!!
        )
    }, minimumId)
    
    /**
     * `COALESCE(?, mod)` makes a null bound equal the row's own `mod`, so that side of BETWEEN
     * always holds. For example, `start` null and `end` 100 reduce to `mod <= 100`.
     */
    private inner class SelectLongByTypeQuery<out T: Any>(
        val start: Long?,
        val end: Long?,
        val type: Collection<Long>,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
            // Rebuilt on each run, so the placeholder count always equals the current size of
            // `type`.
            val typeArgument = createArguments(count = type.size)
            return driver.executeQuery(
                null, """
          |SELECT
          |    COUNT(*) AS review_count
          |FROM
          |    review
          |WHERE
          |    mod BETWEEN COALESCE(?, mod) AND COALESCE(?, mod) AND
          |    type IN $typeArgument
          """.trimMargin(), mapper, 2 + type.size
            ) {
                bindLong(0, start)
                bindLong(1, end)
                // Type values take indices 2 onward, after the two mod bounds, giving `2 +
                // type.size` arguments in all.
                type.forEachIndexed { index, type ->
                    bindLong(2 + index, type)
                }
            }
        }
        
        override fun addListener(listener: Query.Listener) {
            driver.addListener("review", listener = listener)
        }
        
        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("review", listener = listener)
        }
        
        override fun toString(): String = "Review.sq:getTotalReviews"
    }
    
    /**
     * The subquery reads `deck`, so this query depends on both tables.
     */
    private inner class SelectLongByLangQuery<out T: Any>(
        val lang: String,
        val type: Collection<Long>,
        val day: Long,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
            val typeArgument = createArguments(count = type.size)
            return driver.executeQuery(null,
                """
          |SELECT
          |    COUNT(DISTINCT cardId) AS review_count
          |FROM
          |    review
          |WHERE
          |    deckId IN (SELECT id FROM deck WHERE lang = ?) AND
          |    type IN $typeArgument AND
          |    day = ?
          """.trimMargin(), mapper, 2 + type.size) {
                bindString(0, lang)
                type.forEachIndexed { index, type ->
                    bindLong(1 + index, type)
                }
                // `day` comes after the type list in the SQL, so its index moves with `type.size`.
                // With two types, `lang` is 0, the types are 1 and 2, and `day` is 3.
                bindLong(1 + type.size, day)
            }
        }
        
        /**
         * Listens to `deck` as well as `review`, because a deck's `lang` changing alters which
         * reviews are counted.
         */
        override fun addListener(listener: Query.Listener) {
            driver.addListener("review", "deck", listener = listener)
        }
        
        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("review", "deck", listener = listener)
        }
        
        override fun toString(): String = "Review.sq:getTotalReviewsByDay"
    }
    
    /**
     * Returns one row per day in day order, counting distinct cards. A null modFrom or modTo leaves
     * that side of the mod range open, as in SelectLongByTypeQuery.
     */
    private inner class SelectCountsByLangQuery<out T: Any>(
        val modFrom: Long?,
        val modTo: Long?,
        val lang: String,
        val type: Collection<Long>,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        /**
         * Only `day` is grouped and ordered, so each day yields one row. Its count covers distinct
         * cards across all matching decks and types.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
            val typeArgument = createArguments(count = type.size)
            return driver.executeQuery(
                null, """
          |SELECT
          |    mod,
          |    day,
          |    COUNT(DISTINCT cardId) AS review_count
          |FROM
          |    review
          |WHERE
          |    mod BETWEEN COALESCE(?, mod) AND COALESCE(?, mod) AND
          |    deckId IN (SELECT id FROM deck WHERE lang = ?) AND
          |    type IN $typeArgument
          |GROUP BY
          |    day
          |ORDER BY
          |    day
          """.trimMargin(), mapper, type.size + 3
            ) {
                bindLong(0, modFrom)
                bindLong(1, modTo)
                bindString(2, lang)
                // Types start at index 3, after `modFrom`, `modTo` and `lang`. Two types land at 3
                // and 4, giving `type.size + 3` arguments.
                type.forEachIndexed { index, type ->
                    bindLong(1 + 2 + index, type)
                }
            }
        }
        
        override fun addListener(listener: Query.Listener) {
            driver.addListener("review", "deck", listener = listener)
        }
        
        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("review", "deck", listener = listener)
        }
        
        override fun toString(): String = "Review.sq:getReviewsCount"
    }
    
    /**
     * Selects full rows changed after `min`, binding the same value against both `mod` and `del`.
     * With `min` 10, a row with `mod` 5 and `del` 12 is returned, while `mod` 5 and `del` 0 is
     * not.
     */
    private inner class BuildReviewListener<out T: Any>(
        mapper: (SqlCursor) -> T,
        private val min: Long,
    ) : Query<T>(mapper) {
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
            return driver.executeQuery(
                684425920, """
      |SELECT review.id, review.mod, review.serverMod, review.del, review.day, review.interval, review.factor, review.cardId, review.deckId, review.duration, review.type, review.lapseIndex FROM review
      |WHERE mod > ? OR del > ?
      """.trimMargin(), mapper, 2
            ) {
                bindLong(0, min)
                bindLong(1, min)
            }
        }
        
        override fun addListener(listener: Query.Listener) {
            driver.addListener("review", listener = listener)
        }
        
        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("review", listener = listener)
        }
        
        override fun toString(): String = "Review.sq:getReviewsChangedAfter"
    }
    
    /**
     * With `cardId` fixed by the WHERE, grouping by `cardId` and `type` yields one row per review
     * type of that card.
     */
    private inner class LatestByTypeQuery<out T: Any>(
        val cardId: Long,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
            return driver.executeQuery(
                1194931123, """
      |SELECT type, MAX(day) AS day
      |FROM review
      |WHERE cardId = ?
      |GROUP BY cardId, type
      """.trimMargin(), mapper, 1
            ) {
                bindLong(0, cardId)
            }
        }
        
        override fun addListener(listener: Query.Listener) {
            driver.addListener("review", listener = listener)
        }
        
        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("review", listener = listener)
        }
        
        override fun toString(): String = "Review.sq:getLatestReviewByType"
    }
    
    /**
     * Leaves out rows with nonzero `del`, and orders by deck then type so rows for one deck are
     * adjacent.
     */
    private inner class OverviewQuery<out T: Any>(
        private val day: Long,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
            return driver.executeQuery(
                -352862868,
                """
          |SELECT deckId, type, COUNT(DISTINCT cardId)
          |FROM review
          |WHERE day = ? AND del = 0
          |GROUP BY deckId, type
          |ORDER BY deckId, type
          """.trimMargin(),
                mapper,
                1
            ) {
                bindLong(0, day)
            }
        }
        
        override fun addListener(listener: Query.Listener) {
            driver.addListener("review", listener = listener)
        }
        
        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("review", listener = listener)
        }
        
        override fun toString(): String = "Review.sq:overview"
    }
    
    /**
     * Returns exactly one row, since the `SUM` has no GROUP BY; only rows with `del` 0 contribute.
     */
    private inner class TimeTakenAfterQuery<out T: Any>(
        private val minimumId: Long,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
            return driver.executeQuery(
                1038106037, """
      |SELECT sum(duration)
      |FROM review
      |WHERE id >= ? AND del = 0
      """.trimMargin(), mapper, 1
            ) {
                bindLong(0, minimumId)
            }
        }
        
        override fun addListener(listener: Query.Listener) {
            driver.addListener("review", listener = listener)
        }
        
        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("review", listener = listener)
        }
        
        override fun toString(): String = "Review.sq:timeTakenAfter"
    }
}

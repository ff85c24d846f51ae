package app.sync

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

class CardQueries(driver: SqlDriver) : TransacterImpl(driver) {

    /**
     * Counts matching cards that are new (due = 0) and live in the given decks. The search-text
     * CASE, its bind order and the placeholder count are shared by every query in this class.
     */
    private inner class SearchCountNewQuery(
        private val primaryQuery: String,
        private val secondaryQuery: String,
        private val query: String,
        private val deckIds: Collection<Long>,
        mapper: (SqlCursor) -> Any
    ) : Query<Any>(mapper) {

        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
            // Eight search strings plus one placeholder per deck id; with 3 decks this is 11. It
            // must equal the number of '?' in the final SQL text.
            val args = (deckIds.size + 8)
            // CASE picks the filter: only primaryQuery non-empty searches primaryField, only
            // secondaryQuery non-empty searches secondaryField, and any other mix matches query
            // against either field. Patterns are bound unchanged, so matching is exact unless the
            // caller adds % or _.
            val s0 = "\n          |SELECT COUNT(*)\n          |FROM card\n          |WHERE\n          |    (CASE\n          |        WHEN ? <> '' AND ? = '' THEN primaryField LIKE ?\n          |        WHEN ? <> '' AND ? = '' THEN secondaryField LIKE ?\n          |        ELSE (primaryField LIKE ? OR secondaryField LIKE ?)\n          |    END) AND\n          |    deckId IN "
            val s1 = " AND\n          |    due = 0 AND\n          |    del = 0 AND\n          |    seedDel = 0\n          "
            // The null identifier means no statement is cached under a fixed key; the SQL text
            // changes with the number of deck ids.
            return driver.executeQuery(
                null,
                (s0 + createArguments(deckIds.size) + s1).trimMargin(),
                mapper,
                args,
            ) {
                // Binds follow the placeholder order in the SQL: the three CASE pairs, then the
                // deck ids. Reordering either side silently changes which field is searched.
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

        /**
         * Registered on the "card" table, so any change to that table notifies observers of this
         * count.
         */
        override fun addListener(listener: Query.Listener) {
            driver.addListener("card", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("card", listener = listener)
        }

        override fun toString(): String = "Card.sq:searchCountNew"
    }

    /**
     * Counts known cards, those with interval >= 20. This uses the same threshold as the learning
     * count, so the two never overlap, but a card with due = 0 can also be counted as new.
     */
    private inner class SearchCountKnownQuery(
        private val primaryQuery: String,
        private val secondaryQuery: String,
        private val query: String,
        private val deckIds: Collection<Long>,
        mapper: (SqlCursor) -> Any
    ) : Query<Any>(mapper) {

        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
            val args = (deckIds.size + 8)
            val s0 = "\n          |SELECT COUNT(*)\n          |FROM card\n          |WHERE\n          |    (CASE\n          |        WHEN ? <> '' AND ? = '' THEN primaryField LIKE ?\n          |        WHEN ? <> '' AND ? = '' THEN secondaryField LIKE ?\n          |        ELSE (primaryField LIKE ? OR secondaryField LIKE ?)\n          |    END) AND\n          |    deckId IN "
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
     * Counts learning cards: interval below 20 and due above 0. Cards with due <= 0 and interval <
     * 20 fall outside both this count and the known count.
     */
    private inner class SearchCountLearningQuery(
        private val primaryQuery: String,
        private val secondaryQuery: String,
        private val query: String,
        private val deckIds: Collection<Long>,
        mapper: (SqlCursor) -> Any
    ) : Query<Any>(mapper) {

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
     * Counts cards with id >= minId that have no lesson and interval <= 0, limited to the given
     * decks and card types.
     */
    private inner class SearchCountRecentlyAddedNewQuery(
        private val minId: Long,
        private val primaryQuery: String,
        private val secondaryQuery: String,
        private val query: String,
        private val deckIds: Collection<Long>,
        private val typeIds: Collection<Long>,
        mapper: (SqlCursor) -> Any
    ) : Query<Any>(mapper) {

        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
            // minId adds one slot to the eight search strings, then one slot for each deck id and
            // each type id. For example, 2 decks and 3 types give 14.
            val args = (deckIds.size + 9) + typeIds.size
            val s0 = "\n          |SELECT COUNT(*)\n          |FROM card\n          |WHERE\n          |    id >= ? AND\n          |    (CASE\n          |        WHEN ? <> '' AND ? = '' THEN primaryField LIKE ?\n          |        WHEN ? <> '' AND ? = '' THEN secondaryField LIKE ?\n          |        ELSE (primaryField LIKE ? OR secondaryField LIKE ?)\n          |    END) AND\n          |    deckId IN "
            val s1 = " AND\n          |    cardTypeId IN "
            val s2 = " AND\n          |    del = 0 AND\n          |    seedDel = 0 AND\n          |    (lessonId IS NULL OR lessonId = \"\") AND\n          |    interval <= 0\n          "
            return driver.executeQuery(
                null,
                (s0 + createArguments(deckIds.size) + s1 + createArguments(typeIds.size) + s2).trimMargin(),
                mapper,
                args,
            ) {
                var idx = 0
                // minId is bound first because `id >= ?` comes before the CASE in the SQL text.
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
                // Type ids come after deck ids because `cardTypeId IN` follows `deckId IN`.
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
     * Same as SearchCountRecentlyAddedNewQuery without the interval <= 0 condition, so this count
     * includes cards of any interval.
     */
    private inner class SearchCountRecentlyAddedQuery(
        private val minId: Long,
        private val primaryQuery: String,
        private val secondaryQuery: String,
        private val query: String,
        private val deckIds: Collection<Long>,
        private val typeIds: Collection<Long>,
        mapper: (SqlCursor) -> Any
    ) : Query<Any>(mapper) {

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
     * Returns one page of known cards, newest id first, filtered by search text, decks, card types
     * and an optional creation range.
     */
    private inner class SearchKnownQuery(
        private val primaryQuery: String,
        private val secondaryQuery: String,
        private val query: String,
        private val deckIds: Collection<Long>,
        private val typeIds: Collection<Long>,
        private val createdAfter: Long?,
        private val createdBefore: Long?,
        private val limit: Long,
        private val offset: Long,
        mapper: (SqlCursor) -> Any
    ) : Query<Any>(mapper) {

        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
            // Eight search strings, the two created bounds, limit and offset make 12; deck and
            // type ids are added on top. For example, 3 decks and 2 types give 17.
            val args = ((deckIds.size + 12) + typeIds.size)
            val s0 = "\n          |SELECT id, deckId, interval, primaryField, secondaryField, lessonId, isSample, cardTypeId\n          |FROM card\n          |WHERE\n          |    (CASE\n          |        WHEN ? <> '' AND ? = '' THEN primaryField LIKE ?\n          |        WHEN ? <> '' AND ? = '' THEN secondaryField LIKE ?\n          |        ELSE (primaryField LIKE ? OR secondaryField LIKE ?)\n          |    END) AND\n          |    deckId IN "
            val s1 = " AND\n          |    cardTypeId IN "
            // A null bound becomes COALESCE(NULL, created) = created, which leaves that end of the
            // range open. Both ends are inclusive. A row whose created is NULL never satisfies
            // BETWEEN.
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
                // The created bounds, limit and offset come last because they follow both IN lists
                // in the SQL text.
                bindLong(idx++, createdAfter)
                bindLong(idx++, createdBefore)
                // OFFSET counts rows in id DESC order, so pages line up only if that ordering is
                // unchanged between calls.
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
}

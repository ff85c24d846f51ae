/*
 * Holds hand-written SQLDelight queries over a SqlDriver, with suspending transactions from the
 * base class. updateKnownStatus rewrites WordList rows and then notifies listeners registered for
 * WordList. createLatestSeedModQuery returns a Query that listens on the lesson, deck and card
 * tables, so observers re-run it when any of them changes. getLastInsertRowId reads SQLite's
 * last_insert_rowid for the driver's connection.
 */
package app.sync

import app.cash.sqldelight.ExecutableQuery
import app.cash.sqldelight.Query
import app.cash.sqldelight.SuspendingTransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

class WordListQueries2(driver: SqlDriver) : SuspendingTransacterImpl(driver) {

    /** Copies a KNOWN status from an entry without a part of speech onto the matching entries that have one. */
    suspend fun updateKnownStatus() {
        // The EXISTS clause limits the update to rows that have a match, so the subquery never
        // writes NULL. mod becomes the current epoch time in milliseconds (seconds times 1000),
        // and serverMod is set to -1. Example: a live '' entry marked KNOWN plus live 'noun' and
        // 'verb' entries with the same dictForm, secondary and language turns both into KNOWN.
        driver.execute(
            identifier = 1414807457,
            sql = """
                |UPDATE WordList
                |SET knownStatus = (
                |        SELECT t2.knownStatus
                |        FROM WordList t2
                |        WHERE t2.dictForm = WordList.dictForm
                |          AND t2.secondary = WordList.secondary
                |          AND t2.language = WordList.language
                |          AND t2.partOfSpeech = ''
                |          AND t2.del = 0
                |          AND t2.knownStatus = 'KNOWN'
                |        LIMIT 1
                |    ),
                |    mod = (strftime('%s', 'now') * 1000),
                |    serverMod = -1
                |WHERE del = 0
                |  AND partOfSpeech != ''
                |  AND EXISTS (
                |    SELECT 1
                |    FROM WordList t2
                |    WHERE t2.dictForm = WordList.dictForm
                |      AND t2.secondary = WordList.secondary
                |      AND t2.language = WordList.language
                |      AND t2.partOfSpeech = ''
                |      AND t2.del = 0
                |      AND t2.knownStatus = 'KNOWN'
                |  )
            """.trimMargin(),
            parameters = 0,
            binders = null
        ).await()
        // The notification runs only after the awaited update, so WordList observers re-query data
        // that has already changed.
        notifyQueries(1414807457) { emit ->
            emit("WordList")
        }
    }

    fun createLatestSeedModQuery(courseId: Long): Query<Long> {
        // IFNULL in the SQL makes the column non-null, so the !! cannot fail; a course with no
        // rows gives 0.
        return LatestSeedModQuery(courseId) { cursor: SqlCursor ->
            cursor.getLong(0)!!
        }
    }

    /**
     * The value depends on the last insert on the same connection, so it should be read in the
     * same transaction as that insert.
     */
    fun getLastInsertRowId(): ExecutableQuery<Long> =
        Query(
            identifier = 1627714941,
            driver = driver,
            fileName = "General.sq",
            label = "lastInsertRowId",
            query = "SELECT last_insert_rowid()",
            mapper = { cursor: SqlCursor -> cursor.getLong(0)!! }
        )

    private inner class LatestSeedModQuery(
        private val courseId: Long,
        mapper: (SqlCursor) -> Long
    ) : Query<Long>(mapper) {
        // The course id fills all three placeholders.
        private fun bindCourseId(statement: SqlPreparedStatement) {
            // The indices follow placeholder order: lesson.learningMaterialId, deck.id,
            // card.deckId.
            statement.bindLong(0, courseId)
            statement.bindLong(1, courseId)
            statement.bindLong(2, courseId)
        }

        // Example: lesson seedMod 5, deck seedMod 9 and no cards gives MAX 9. The 3 is the
        // placeholder count that bindCourseId fills.
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(
            2083214055,
            "SELECT IFNULL(MAX(seedMod), 0) FROM (\n    SELECT seedMod FROM lesson WHERE learningMaterialId = ?\n    UNION ALL\n    SELECT seedMod FROM deck WHERE id = ?\n    UNION ALL\n    SELECT seedMod FROM card WHERE deckId = ?\n)",
            mapper,
            3
        ) { bindCourseId(this) }

        override fun addListener(listener: Query.Listener) {
            // The listener is registered on all three tables read by the UNION, so a change to any
            // of them invalidates the result.
            driver.addListener("lesson", "deck", "card", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("lesson", "deck", "card", listener = listener)
        }

        override fun toString(): String = "General.sq:getLatestSeedModForCourse"
    }
}

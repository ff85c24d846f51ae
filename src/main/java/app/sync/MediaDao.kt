/*
 * Reads and writes rows of the lesson table through a SQLDelight driver, and tracks which rows
 * must be uploaded and which changed after a given point. Each command method runs one SQL
 * statement and then calls notifyQueries for "lesson". Every Query built here registers its
 * listener on that same table, so those calls make every live list and count rerun. markDeleted,
 * restore, markNew and markNotNew set serverMod to -1, and getLessonsToUpload selects exactly
 * those rows. clearServerMod sets serverMod to 0 for the given ids, which drops them from that
 * query. insertLessons uses a conflict rule that keeps a stored row when the incoming mod and del
 * are not newer.
 */
package app.sync

import app.cash.sqldelight.Query
import app.cash.sqldelight.SuspendingTransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Every statement goes through the driver handed to SuspendingTransacterImpl, which also supplies
 * the transaction, notifyQueries and createArguments calls used below.
 */
class MediaDao(
    driver: SqlDriver,
) : SuspendingTransacterImpl(driver) {

    // region commands

    suspend fun clearServerMod(ids: Collection<Long>) {
        // createArguments() builds the "(?, ?, ...)" placeholder list for the ids
        val _sql = """
        |UPDATE lesson
        |SET serverMod = 0
        |WHERE id IN ${createArguments(ids.size)}
        """.trimMargin()

        // Each id is bound at its position in the collection, so three ids fill placeholders 0, 1
        // and 2. The identifier is null because the SQL text changes with the id count, so no
        // single cached statement would fit every call.
        driver.execute(
            identifier = null,
            sql = _sql,
            parameters = ids.size,
            binders = {
                ids.forEachIndexed { index, id -> bindLong(index, id) }
            },
        ).await()
        // Reruns every query listening on lesson, so the upload list reflects the cleared
        // serverMod right away.
        notifyQueries(-486627461) { emit -> emit("lesson") }
    }

    /**
     * Updates every lesson with this learningMaterialId, not one row. del takes the caller's
     * value, and getLessonsChangedAfter compares del against its since bound, so a del larger than
     * since makes these rows show up there.
     */
    suspend fun markDeleted(del: Long, learningMaterialId: Long) {
        driver.execute(
            identifier = 678729913,
            sql = "UPDATE lesson\nSET del = ?, serverMod = -1\nWHERE learningMaterialId = ?",
            parameters = 2,
            binders = {
                bindLong(0, del)
                bindLong(1, learningMaterialId)
            },
        ).await()
        // The notification follows await, so listeners rerun only after the update has finished.
        notifyQueries(678729913) { emit -> emit("lesson") }
    }

    /**
     * Undoes a delete for every lesson of one learningMaterialId. With del back to 0, these rows
     * reappear in getContent, getLessonsForCourse and the searches, provided seedDel is also 0.
     * isNew = 1 with archived = 0 places them in the new-lesson searches rather than the known
     * ones.
     */
    suspend fun restore(mod: Long, learningMaterialId: Long) {
        driver.execute(
            identifier = 828141979,
            sql = "UPDATE lesson\nSET del = 0, isNew = 1, archived = 0, mod = ?, serverMod = -1\nWHERE learningMaterialId = ?",
            parameters = 2,
            binders = {
                bindLong(0, mod)
                bindLong(1, learningMaterialId)
            },
        ).await()
        notifyQueries(828141979) { emit -> emit("lesson") }
    }

    /**
     * Acts on a single row by id. Setting isNew to 1 moves it out of searchKnown and
     * searchKnownCount and into searchNew and searchNewCount. The caller's mod lets
     * getLessonsChangedAfter find the row for any smaller since.
     */
    suspend fun markNew(mod: Long, id: Long) {
        driver.execute(
            identifier = 72590798,
            sql = "UPDATE lesson\nSET isNew = 1, mod = ?, serverMod = -1\nWHERE id = ?",
            parameters = 2,
            binders = {
                bindLong(0, mod)
                bindLong(1, id)
            },
        ).await()
        notifyQueries(72590798) { emit -> emit("lesson") }
    }

    /**
     * Does the opposite of markNew: isNew = 0 returns the row to the known searches, and serverMod
     * = -1 queues it again for getLessonsToUpload.
     */
    suspend fun markNotNew(mod: Long, id: Long) {
        driver.execute(
            identifier = -2101829921,
            sql = "UPDATE lesson\nSET isNew = 0, mod = ?, serverMod = -1\nWHERE id = ?",
            parameters = 2,
            binders = {
                bindLong(0, mod)
                bindLong(1, id)
            },
        ).await()
        notifyQueries(-2101829921) { emit -> emit("lesson") }
    }

    /**
     * Inserts a lesson with del fixed at 0, or updates the row that has the same id. The update
     * sets neither isNew nor del nor archived, so an existing row keeps those values; only a fresh
     * insert takes isNew from the argument.
     */
    suspend fun upsertLesson(
        id: Long?,
        mod: Long,
        serverMod: Long,
        seedMod: Long,
        seedDel: Long,
        learningMaterialId: Long,
        chapter: String,
        pos: Long,
        title: String,
        content: String,
        isNew: Long,
        isSample: Long,
    ) {
        // VALUES holds 12 placeholders plus the literal 0 for del, and SET holds 10 more. Indices
        // 0 to 11 fill the insert and 12 to 21 the update, 22 in all, so adding a column means
        // changing both halves, the binders and the parameters count together.
        driver.execute(
            identifier = 1638294980,
            sql = """
            |INSERT
            |INTO lesson(id, mod, serverMod, seedMod, del, seedDel, learningMaterialId, chapter, pos, title, content, isNew, isSample)
            |VALUES (?, ?, ?,?, 0, ?, ?, ?, ?, ?, ? , ?, ?)
            |ON CONFLICT(id) DO UPDATE SET
            |mod = ?, serverMod = ?, seedMod = ?, seedDel = ?, learningMaterialId = ?, chapter = ?, pos = ?,
            |title = ?, content =?, isSample = ?""".trimMargin(),
            parameters = 22,
            binders = {
                bindLong(0, id)
                bindLong(1, mod)
                bindLong(2, serverMod)
                bindLong(3, seedMod)
                bindLong(4, seedDel)
                bindLong(5, learningMaterialId)
                bindString(6, chapter)
                bindLong(7, pos)
                bindString(8, title)
                bindString(9, content)
                bindLong(10, isNew)
                bindLong(11, isSample)
                bindLong(12, mod)
                bindLong(13, serverMod)
                bindLong(14, seedMod)
                bindLong(15, seedDel)
                bindLong(16, learningMaterialId)
                bindString(17, chapter)
                bindLong(18, pos)
                bindString(19, title)
                bindString(20, content)
                bindLong(21, isSample)
            },
        ).await()
        notifyQueries(1638294980) { emit -> emit("lesson") }
    }

    /**
     * Writes a lesson with every column supplied, including del and archived. On an id conflict,
     * the stored row is replaced only when the WHERE rule below holds; otherwise the statement
     * leaves the stored row as it is and raises no error.
     */
    suspend fun insertLessons(
        id: Long,
        mod: Long,
        serverMod: Long,
        seedMod: Long,
        del: Long,
        seedDel: Long,
        learningMaterialId: Long,
        chapter: String,
        pos: Long,
        title: String,
        content: String,
        isNew: Long,
        archived: Long,
        isSample: Long,
    ) {
        // runs the insert inside a transaction
        transaction {
            // In the DO UPDATE WHERE, the bound values are the incoming mod and del, while bare
            // mod and del refer to the stored row. With stored mod 100 and del 0, incoming mod 120
            // updates the row. Incoming mod 90 with del 120 also updates, since 120 > 0 and 120 >
            // 100. Incoming mod 90 with del 95 does not update. Binders 0 to 13 fill VALUES, 14 to
            // 26 fill SET, and 27 to 29 fill the WHERE, 30 in all.
            this@MediaDao.driver.execute(
                identifier = -427537677,
                sql = "INSERT\nINTO lesson(id, mod, serverMod, seedMod, del, seedDel,\nlearningMaterialId, chapter, pos, title, content,\nisNew, archived, isSample)\nVALUES (?, ?, ? ,?, ?, ?,\n?, ?, ?, ?, ? ,\n?, ?, ?)\nON CONFLICT(id) DO UPDATE SET\nmod = ?, serverMod = ?, seedMod = ?, del = ?, seedDel = ?,\nlearningMaterialId = ?, chapter = ?, pos = ?, title = ?, content =?,\nisNew = ?, archived = ?, isSample = ?\nWHERE ? > mod OR (? > del AND ? > mod)",
                parameters = 30,
                binders = {
                    bindLong(0, id)
                    bindLong(1, mod)
                    bindLong(2, serverMod)
                    bindLong(3, seedMod)
                    bindLong(4, del)
                    bindLong(5, seedDel)
                    bindLong(6, learningMaterialId)
                    bindString(7, chapter)
                    bindLong(8, pos)
                    bindString(9, title)
                    bindString(10, content)
                    bindLong(11, isNew)
                    bindLong(12, archived)
                    bindLong(13, isSample)
                    bindLong(14, mod)
                    bindLong(15, serverMod)
                    bindLong(16, seedMod)
                    bindLong(17, del)
                    bindLong(18, seedDel)
                    bindLong(19, learningMaterialId)
                    bindString(20, chapter)
                    bindLong(21, pos)
                    bindString(22, title)
                    bindString(23, content)
                    bindLong(24, isNew)
                    bindLong(25, archived)
                    bindLong(26, isSample)
                    bindLong(27, mod)
                    bindLong(28, del)
                    bindLong(29, del)
                },
            ).await()
        }
        // Runs after the transaction block whether or not the conflict rule let the update
        // through, so listeners are notified even when the stored row stayed the same.
        notifyQueries(-1783683134) { emit -> emit("lesson") }
    }

    // endregion commands

    // region queries

    fun get(id: Long): Query<Lesson> = getQuery(id) { id_, mod, serverMod, seedMod, del, seedDel, learningMaterialId, chapter, pos, title, content, isNew, archived, isSample ->
        Lesson(
            id_,
            mod,
            serverMod,
            seedMod,
            del,
            seedDel,
            learningMaterialId,
            chapter,
            pos,
            title,
            content,
            isNew,
            archived,
            isSample,
        )
    }

    /**
     * Yields the content string of each row whose del and seedDel are both 0, in no set order
     * since there is no ORDER BY. The !! throws if a content value is NULL.
     */
    fun getContent(): Query<String> = Query(
        -141755050,
        arrayOf("lesson"),
        driver,
        "Lesson.sq",
        "getContent",
        "SELECT content FROM lesson WHERE del = 0 AND seedDel = 0",
    ) { cursor -> cursor.getString(0)!! }

    /**
     * Builds a Lesson from the 14 columns in SELECT order. A row qualifies when mod or del is
     * strictly greater than since, so for since 50 a row with mod 50 and del 0 is left out, while
     * one with mod 40 and del 60 is returned.
     */
    fun getLessonsChangedAfter(since: Long): Query<Lesson> = queryChangedAfter(since) { id, mod, serverMod, seedMod, del, seedDel, learningMaterialId, chapter, pos, title, content, isNew, archived, isSample ->
        Lesson(
            id,
            mod,
            serverMod,
            seedMod,
            del,
            seedDel,
            learningMaterialId,
            chapter,
            pos,
            title,
            content,
            isNew,
            archived,
            isSample,
        )
    }

    /**
     * Counts lessons whose title or chapter matches query with LIKE, whose learningMaterialId is
     * one of deckIds, and which have del 0, seedDel 0, archived 0 and isNew 0. The pattern is
     * bound as given, so any % wildcards must already be in query.
     */
    fun searchKnownCount(query: String, deckIds: Collection<Long>): Query<Long> = SearchKnownCountQuery(query, deckIds) { cursor ->
        cursor.getLong(0)!!
    }

    /**
     * Same filter as searchKnownCount except that it requires isNew = 1, so the two counts split
     * the matching rows between known and new.
     */
    fun searchNewCount(query: String, deckIds: Collection<Long>): Query<Long> = SearchNewCountQuery(query, deckIds) { cursor ->
        cursor.getLong(0)!!
    }

    /**
     * learningMaterialId_ is the row's own column value, which equals the argument for every row
     * the WHERE admits.
     */
    fun getLessonsForCourse(learningMaterialId: Long): Query<Lesson> = queryLessonsForCourse(learningMaterialId) { id, mod, serverMod, seedMod, del, seedDel, learningMaterialId_, chapter, pos, title, content, isNew, archived, isSample ->
        Lesson(
            id,
            mod,
            serverMod,
            seedMod,
            del,
            seedDel,
            learningMaterialId_,
            chapter,
            pos,
            title,
            content,
            isNew,
            archived,
            isSample,
        )
    }

    /**
     * Returns rows with serverMod -1 whatever their del, so deleted lessons appear here alongside
     * edited ones.
     */
    fun getLessonsToUpload(): Query<Lesson> = queryLessonsToUpload() { id, mod, serverMod, seedMod, del, seedDel, learningMaterialId, chapter, pos, title, content, isNew, archived, isSample ->
        Lesson(
            id,
            mod,
            serverMod,
            seedMod,
            del,
            seedDel,
            learningMaterialId,
            chapter,
            pos,
            title,
            content,
            isNew,
            archived,
            isSample,
        )
    }

    // endregion queries

    // region query builders

    fun <T : Any> getQuery(id: Long, mapper: (
        id: Long,
        mod: Long,
        serverMod: Long,
        seedMod: Long,
        del: Long,
        seedDel: Long,
        learningMaterialId: Long,
        chapter: String,
        pos: Long,
        title: String,
        content: String,
        isNew: Long,
        archived: Long,
        isSample: Long,
    ) -> T): Query<T> {
        // Reads columns by index in the SELECT order of GetQuery: 7, 9 and 10 are strings
        // (chapter, title, content) and the rest are longs. Each !! throws NullPointerException on
        // a NULL column, so reordering the SELECT needs a matching change here.
        return GetQuery(id) { cursor ->
            mapper(
                cursor.getLong(0)!!,
                cursor.getLong(1)!!,
                cursor.getLong(2)!!,
                cursor.getLong(3)!!,
                cursor.getLong(4)!!,
                cursor.getLong(5)!!,
                cursor.getLong(6)!!,
                cursor.getString(7)!!,
                cursor.getLong(8)!!,
                cursor.getString(9)!!,
                cursor.getString(10)!!,
                cursor.getLong(11)!!,
                cursor.getLong(12)!!,
                cursor.getLong(13)!!,
            )
        }
    }

    /**
     * Hands the caller's mapper to ChangedAfterQuery, so the same row set can become any non-null
     * type T.
     */
    fun <T : Any> queryChangedAfter(since: Long, mapper: (
        id: Long,
        mod: Long,
        serverMod: Long,
        seedMod: Long,
        del: Long,
        seedDel: Long,
        learningMaterialId: Long,
        chapter: String,
        pos: Long,
        title: String,
        content: String,
        isNew: Long,
        archived: Long,
        isSample: Long,
    ) -> T): Query<T> {
        return ChangedAfterQuery(since) { cursor ->
            mapper(
                cursor.getLong(0)!!,
                cursor.getLong(1)!!,
                cursor.getLong(2)!!,
                cursor.getLong(3)!!,
                cursor.getLong(4)!!,
                cursor.getLong(5)!!,
                cursor.getLong(6)!!,
                cursor.getString(7)!!,
                cursor.getLong(8)!!,
                cursor.getString(9)!!,
                cursor.getString(10)!!,
                cursor.getLong(11)!!,
                cursor.getLong(12)!!,
                cursor.getLong(13)!!,
            )
        }
    }

    /**
     * Builds a paged list of matching known lessons. The SQL tests ? = 1 against isKnown, so
     * isKnown 1 returns rows and any other value returns none. limit and offset page through rows
     * ordered by learningMaterialId, then pos, then id descending.
     */
    fun <T : Any> searchKnownQuery(query: String, deckIds: Collection<Long>, isKnown: Long, limit: Long, offset: Long, mapper: (id: Long, title: String, learningMaterialId: Long, chapter: String, pos: Long, isNew: Long, isSample: Long) -> T): Query<T> {
        // Reads seven columns in the SELECT order of SearchKnownQuery; indices 1 and 3 are the
        // string columns title and chapter.
        return SearchKnownQuery(query, deckIds, isKnown, limit, offset) { cursor ->
            mapper(
                cursor.getLong(0)!!,
                cursor.getString(1)!!,
                cursor.getLong(2)!!,
                cursor.getString(3)!!,
                cursor.getLong(4)!!,
                cursor.getLong(5)!!,
                cursor.getLong(6)!!,
            )
        }
    }

    /**
     * Paged list of rows with isNew = 1. It applies the same ? = 1 test to isKnown, so it also
     * returns rows only when isKnown is 1.
     */
    fun <T : Any> searchNewQuery(query: String, deckIds: Collection<Long>, isKnown: Long, limit: Long, offset: Long, mapper: (id: Long, title: String, learningMaterialId: Long, chapter: String, pos: Long, isNew: Long, isSample: Long) -> T): Query<T> {
        return SearchNewQuery(query, deckIds, isKnown, limit, offset) { cursor ->
            mapper(
                cursor.getLong(0)!!,
                cursor.getString(1)!!,
                cursor.getLong(2)!!,
                cursor.getString(3)!!,
                cursor.getLong(4)!!,
                cursor.getLong(5)!!,
                cursor.getLong(6)!!,
            )
        }
    }

    /**
     * LessonsForCourseQuery supplies the filter and the pos ordering; this builder only adapts the
     * cursor to the caller's mapper.
     */
    fun <T : Any> queryLessonsForCourse(learningMaterialId: Long, mapper: (
        id: Long,
        mod: Long,
        serverMod: Long,
        seedMod: Long,
        del: Long,
        seedDel: Long,
        learningMaterialId: Long,
        chapter: String,
        pos: Long,
        title: String,
        content: String,
        isNew: Long,
        archived: Long,
        isSample: Long,
    ) -> T): Query<T> {
        return LessonsForCourseQuery(learningMaterialId) { cursor ->
            mapper(
                cursor.getLong(0)!!,
                cursor.getLong(1)!!,
                cursor.getLong(2)!!,
                cursor.getLong(3)!!,
                cursor.getLong(4)!!,
                cursor.getLong(5)!!,
                cursor.getLong(6)!!,
                cursor.getString(7)!!,
                cursor.getLong(8)!!,
                cursor.getString(9)!!,
                cursor.getString(10)!!,
                cursor.getLong(11)!!,
                cursor.getLong(12)!!,
                cursor.getLong(13)!!,
            )
        }
    }

    /**
     * Maps every column of the serverMod -1 rows through the caller's mapper, in the same index
     * layout as the other full-row queries.
     */
    fun <T : Any> queryLessonsToUpload(mapper: (
        id: Long,
        mod: Long,
        serverMod: Long,
        seedMod: Long,
        del: Long,
        seedDel: Long,
        learningMaterialId: Long,
        chapter: String,
        pos: Long,
        title: String,
        content: String,
        isNew: Long,
        archived: Long,
        isSample: Long,
    ) -> T): Query<T> {
        // The Query factory receives the table list ("lesson") and registers listeners from it
        // itself, so this fixed statement without parameters needs no private class.
        return Query(
            -319713388,
            arrayOf("lesson"),
            driver,
            "Lesson.sq",
            "getLessonsToUpload",
            "SELECT lesson.id, lesson.mod, lesson.serverMod, lesson.seedMod, lesson.del, lesson.seedDel, lesson.learningMaterialId, lesson.chapter, lesson.pos, lesson.title, lesson.content, lesson.isNew, lesson.archived, lesson.isSample FROM lesson\nWHERE serverMod = -1",
        ) { cursor ->
            mapper(
                cursor.getLong(0)!!,
                cursor.getLong(1)!!,
                cursor.getLong(2)!!,
                cursor.getLong(3)!!,
                cursor.getLong(4)!!,
                cursor.getLong(5)!!,
                cursor.getLong(6)!!,
                cursor.getString(7)!!,
                cursor.getLong(8)!!,
                cursor.getString(9)!!,
                cursor.getString(10)!!,
                cursor.getLong(11)!!,
                cursor.getLong(12)!!,
                cursor.getLong(13)!!,
            )
        }
    }

    // endregion query builders

    // region private classes

    private inner class GetQuery<out T : Any>(
        private val id: Long,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {

        /**
         * Runs on every execution and on every rerun after a lesson change, binding the stored id.
         * ON CONFLICT(id) in the inserts requires id to be unique, so at most one row comes back.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
            return this@MediaDao.driver.executeQuery(
                identifier = -2025373277,
                sql = "SELECT lesson.id, lesson.mod, lesson.serverMod, lesson.seedMod, lesson.del, lesson.seedDel, lesson.learningMaterialId, lesson.chapter, lesson.pos, lesson.title, lesson.content, lesson.isNew, lesson.archived, lesson.isSample FROM lesson WHERE id = ?",
                mapper = mapper,
                parameters = 1,
                binders = {
                    bindLong(0, id)
                },
            )
        }

        /**
         * Registering on lesson ties this query to the notifyQueries("lesson") calls in the
         * commands, so any of those commands triggers a rerun.
         */
        override fun addListener(listener: Query.Listener) {
            this@MediaDao.driver.addListener(*arrayOf("lesson"), listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            this@MediaDao.driver.removeListener(*arrayOf("lesson"), listener = listener)
        }

        /**
         * Text shown when the query is printed, naming the source file and the query.
         */
        override fun toString(): String = "Lesson.sq:get"
    }

    private inner class ChangedAfterQuery<out T : Any>(
        private val since: Long,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {

        /**
         * since is bound twice, once for the mod test and once for the del test, which is why
         * parameters is 2.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
            return this@MediaDao.driver.executeQuery(
                identifier = -1802471744,
                sql = "SELECT lesson.id, lesson.mod, lesson.serverMod, lesson.seedMod, lesson.del, lesson.seedDel, lesson.learningMaterialId, lesson.chapter, lesson.pos, lesson.title, lesson.content, lesson.isNew, lesson.archived, lesson.isSample FROM lesson\nWHERE mod > ? OR del > ?",
                mapper = mapper,
                parameters = 2,
                binders = {
                    bindLong(0, since)
                    bindLong(1, since)
                },
            )
        }

        override fun addListener(listener: Query.Listener) {
            this@MediaDao.driver.addListener(*arrayOf("lesson"), listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            this@MediaDao.driver.removeListener(*arrayOf("lesson"), listener = listener)
        }

        override fun toString(): String = "Lesson.sq:getLessonsChangedAfter"
    }

    /**
     * Keeps the search text and the id collection so execute can rebuild the SQL on each run; the
     * IN list follows deckIds.size at that moment.
     */
    private inner class SearchKnownCountQuery<out T : Any>(
        private val query: String,
        private val deckIds: Collection<Long>,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {

        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
            // The text is rebuilt on every execute because createArguments must match the current
            // deckIds size. With two ids, for example, the IN list gets two placeholders.
            val _sql = """
          |SELECT COUNT(*)
          |FROM lesson
          |WHERE
          |    (title LIKE ? OR chapter LIKE ?) AND
          |    learningMaterialId IN ${this@MediaDao.createArguments(deckIds.size)} AND
          |    del = 0 AND
          |    seedDel = 0 AND
          |    isNew = 0 AND
          |    archived = 0
          """.trimMargin()

            // Placeholders run query, query, then the ids. With three deckIds, parameters is 5 and
            // the ids take indices 2, 3 and 4.
            return this@MediaDao.driver.executeQuery(
                identifier = null,
                sql = _sql,
                mapper = mapper,
                parameters = 2 + deckIds.size,
                binders = {
                    bindString(0, query)
                    bindString(1, query)
                    deckIds.forEachIndexed { index_, value_ ->
                        bindLong(index_ + 2, value_)
                    }
                },
            )
        }

        override fun addListener(listener: Query.Listener) {
            this@MediaDao.driver.addListener(*arrayOf("lesson"), listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            this@MediaDao.driver.removeListener(*arrayOf("lesson"), listener = listener)
        }

        override fun toString(): String = "Lesson.sq:searchKnownCount"
    }

    /**
     * Carries limit and offset along with the search terms, so a rerun after a lesson change
     * returns the same page window.
     */
    private inner class SearchKnownQuery<out T : Any>(
        private val query: String,
        private val deckIds: Collection<Long>,
        private val isKnown: Long,
        private val limit: Long,
        private val offset: Long,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {

        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
            // Beyond the count's filter, this adds the ? = 1 test, ORDER BY, LIMIT and OFFSET.
            // DESC applies only to id, so learningMaterialId and pos stay ascending.
            val _sql = """
          |SELECT id, title, learningMaterialId, chapter, pos, isNew, isSample
          |FROM lesson
          |WHERE
          |    (title LIKE ? OR chapter LIKE ?) AND
          |    learningMaterialId IN ${this@MediaDao.createArguments(deckIds.size)} AND
          |    del = 0 AND
          |    seedDel = 0 AND
          |    archived = 0 AND
          |    isNew = 0 AND
          |    ? = 1
          |ORDER BY learningMaterialId, pos, id DESC
          |LIMIT ?
          |OFFSET ?
          """.trimMargin()

            // After the n deck ids, isKnown, limit and offset take indices 2 + n, 3 + n and 4 + n.
            // With three deckIds these are 5, 6 and 7, and parameters is 8.
            return this@MediaDao.driver.executeQuery(
                identifier = null,
                sql = _sql,
                mapper = mapper,
                parameters = 5 + deckIds.size,
                binders = {
                    bindString(0, query)
                    bindString(1, query)
                    deckIds.forEachIndexed { index_, value_ ->
                        bindLong(index_ + 2, value_)
                    }
                    bindLong(2 + deckIds.size, isKnown)
                    bindLong(3 + deckIds.size, limit)
                    bindLong(4 + deckIds.size, offset)
                },
            )
        }

        override fun addListener(listener: Query.Listener) {
            this@MediaDao.driver.addListener(*arrayOf("lesson"), listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            this@MediaDao.driver.removeListener(*arrayOf("lesson"), listener = listener)
        }

        override fun toString(): String = "Lesson.sq:searchKnown"
    }

    /**
     * Mirrors SearchKnownCountQuery; the only difference in its SQL is isNew = 1.
     */
    private inner class SearchNewCountQuery<out T : Any>(
        private val query: String,
        private val deckIds: Collection<Long>,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {

        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
            val _sql = """
          |SELECT COUNT(*)
          |FROM lesson
          |WHERE
          |    (title LIKE ? OR chapter LIKE ?) AND
          |    learningMaterialId IN ${this@MediaDao.createArguments(deckIds.size)} AND
          |    del = 0 AND
          |    seedDel = 0 AND
          |    isNew = 1 AND
          |    archived = 0
          """.trimMargin()

            // Uses the same binding layout as the known count: two copies of query, then deckIds
            // from index 2.
            return this@MediaDao.driver.executeQuery(
                identifier = null,
                sql = _sql,
                mapper = mapper,
                parameters = 2 + deckIds.size,
                binders = {
                    bindString(0, query)
                    bindString(1, query)
                    deckIds.forEachIndexed { index_, value_ ->
                        bindLong(index_ + 2, value_)
                    }
                },
            )
        }

        override fun addListener(listener: Query.Listener) {
            this@MediaDao.driver.addListener(*arrayOf("lesson"), listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            this@MediaDao.driver.removeListener(*arrayOf("lesson"), listener = listener)
        }

        override fun toString(): String = "Lesson.sq:searchNewCount"
    }

    /**
     * Mirrors SearchKnownQuery with isNew = 1; its ? = 1 test still reads the isKnown value.
     */
    private inner class SearchNewQuery<out T : Any>(
        private val query: String,
        private val deckIds: Collection<Long>,
        private val isKnown: Long,
        private val limit: Long,
        private val offset: Long,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {

        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
            val _sql = """
          |SELECT id, title, learningMaterialId, chapter, pos, isNew, isSample
          |FROM lesson
          |WHERE
          |    (title LIKE ? OR chapter LIKE ?) AND
          |    learningMaterialId IN ${this@MediaDao.createArguments(deckIds.size)} AND
          |    del = 0 AND
          |    seedDel = 0 AND
          |    archived = 0 AND
          |    isNew = 1 AND
          |    ? = 1
          |ORDER BY learningMaterialId, pos, id DESC
          |LIMIT ?
          |OFFSET ?
          """.trimMargin()

            return this@MediaDao.driver.executeQuery(
                identifier = null,
                sql = _sql,
                mapper = mapper,
                parameters = 5 + deckIds.size,
                binders = {
                    bindString(0, query)
                    bindString(1, query)
                    deckIds.forEachIndexed { index_, value_ ->
                        bindLong(index_ + 2, value_)
                    }
                    bindLong(2 + deckIds.size, isKnown)
                    bindLong(3 + deckIds.size, limit)
                    bindLong(4 + deckIds.size, offset)
                },
            )
        }

        override fun addListener(listener: Query.Listener) {
            this@MediaDao.driver.addListener(*arrayOf("lesson"), listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            this@MediaDao.driver.removeListener(*arrayOf("lesson"), listener = listener)
        }

        override fun toString(): String = "Lesson.sq:searchNew"
    }

    /**
     * Its SQL is fixed and has one parameter, so unlike the search queries it keeps a numeric
     * identifier and the driver can reuse a cached statement.
     */
    private inner class LessonsForCourseQuery<out T : Any>(
        private val learningMaterialId: Long,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {

        /**
         * Excludes rows whose del or seedDel is non-zero. ORDER BY pos alone leaves rows with
         * equal pos in no set order.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
            return this@MediaDao.driver.executeQuery(
                identifier = 959023388,
                sql = "SELECT lesson.id, lesson.mod, lesson.serverMod, lesson.seedMod, lesson.del, lesson.seedDel, lesson.learningMaterialId, lesson.chapter, lesson.pos, lesson.title, lesson.content, lesson.isNew, lesson.archived, lesson.isSample\nFROM lesson\nWHERE del = 0 AND seedDel = 0 AND learningMaterialId = ?\nORDER BY pos",
                mapper = mapper,
                parameters = 1,
                binders = {
                    bindLong(0, learningMaterialId)
                },
            )
        }

        override fun addListener(listener: Query.Listener) {
            this@MediaDao.driver.addListener(*arrayOf("lesson"), listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            this@MediaDao.driver.removeListener(*arrayOf("lesson"), listener = listener)
        }

        override fun toString(): String = "Lesson.sq:lessonsForCourse"
    }
    // endregion private classes
}

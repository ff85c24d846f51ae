package app.sync

class MediaDao(
    driver: o7.d_2,
) : l7.j_2(driver) {

    // region commands

    suspend fun clearServerMod(ids: Collection<Long>) {
        // u() builds the "(?, ?, ...)" placeholder list for the ids
        val _sql = """
        |UPDATE lesson
        |SET serverMod = 0
        |WHERE id IN ${u(ids.size)}
        """.trimMargin()

        // identifier is null because the SQL text changes with ids.size, so one fixed id can't
        // stand for it. Rows set to 0 here drop out of getLessonsToUpload, which selects serverMod
        // = -1.
        v().B0(
            identifier = null,
            sql = _sql,
            parameters = ids.size,
            binders = {
                ids.forEachIndexed { index, id -> a(index, id) }
            },
        ).await()
        // The emit runs only after the update has been awaited, so listeners re-query after the
        // rows are already changed.
        w(-486627461) { emit -> emit("lesson") }
    }

    /**
     * serverMod = -1 queues every lesson of this learning material for upload. del stores the
     * caller's value, which ChangedAfterQuery compares against its since value.
     */
    suspend fun markDeleted(del: Long, learningMaterialId: Long) {
        v().B0(
            identifier = 678729913,
            sql = "UPDATE lesson\nSET del = ?, serverMod = -1\nWHERE learningMaterialId = ?",
            parameters = 2,
            binders = {
                a(0, del)
                a(1, learningMaterialId)
            },
        ).await()
        w(678729913) { emit -> emit("lesson") }
    }

    /**
     * Undoes markDeleted for a whole learning material. It also clears archived and sets isNew
     * back to 1, and bumps mod so the restore is queued for upload.
     */
    suspend fun restore(mod: Long, learningMaterialId: Long) {
        v().B0(
            identifier = 828141979,
            sql = "UPDATE lesson\nSET del = 0, isNew = 1, archived = 0, mod = ?, serverMod = -1\nWHERE learningMaterialId = ?",
            parameters = 2,
            binders = {
                a(0, mod)
                a(1, learningMaterialId)
            },
        ).await()
        w(828141979) { emit -> emit("lesson") }
    }

    /**
     * Each flag change writes a new mod and sets serverMod = -1, so the lesson shows up in
     * getLessonsToUpload.
     */
    suspend fun markNew(mod: Long, id: Long) {
        v().B0(
            identifier = 72590798,
            sql = "UPDATE lesson\nSET isNew = 1, mod = ?, serverMod = -1\nWHERE id = ?",
            parameters = 2,
            binders = {
                a(0, mod)
                a(1, id)
            },
        ).await()
        w(72590798) { emit -> emit("lesson") }
    }

    suspend fun markNotNew(mod: Long, id: Long) {
        v().B0(
            identifier = -2101829921,
            sql = "UPDATE lesson\nSET isNew = 0, mod = ?, serverMod = -1\nWHERE id = ?",
            parameters = 2,
            binders = {
                a(0, mod)
                a(1, id)
            },
        ).await()
        w(-2101829921) { emit -> emit("lesson") }
    }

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
        // del is always 0 on insert, and the update list leaves del and isNew alone, so an
        // existing lesson keeps its deletion state and new flag. The 22 bindings are 12 insert
        // values followed by 10 update values, all in statement order.
        v().B0(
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
                a(0, id)
                a(1, mod)
                a(2, serverMod)
                a(3, seedMod)
                a(4, seedDel)
                a(5, learningMaterialId)
                bindString(6, chapter)
                a(7, pos)
                bindString(8, title)
                bindString(9, content)
                a(10, isNew)
                a(11, isSample)
                a(12, mod)
                a(13, serverMod)
                a(14, seedMod)
                a(15, seedDel)
                a(16, learningMaterialId)
                bindString(17, chapter)
                a(18, pos)
                bindString(19, title)
                bindString(20, content)
                a(21, isSample)
            },
        ).await()
        w(1638294980) { emit -> emit("lesson") }
    }

    /**
     * The 30 bindings are 14 insert values, 13 update values, then mod, del, del for the three
     * guards in the WHERE clause. Changing a column list means shifting every later index.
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
        a {
            // On conflict, the WHERE clause compares incoming values with the stored row, so an
            // older copy never overwrites a newer one. The update runs if the incoming mod is
            // newer, or if the incoming del is newer than both the stored del and the stored mod.
            // Example: stored mod=100, del=0 and incoming mod=90, del=120 gives 90 > 100 false,
            // but 120 > 0 and 120 > 100 true, so the row is updated.
            this@MediaDao.v().B0(
                identifier = -427537677,
                sql = "INSERT\nINTO lesson(id, mod, serverMod, seedMod, del, seedDel,\nlearningMaterialId, chapter, pos, title, content,\nisNew, archived, isSample)\nVALUES (?, ?, ? ,?, ?, ?,\n?, ?, ?, ?, ? ,\n?, ?, ?)\nON CONFLICT(id) DO UPDATE SET\nmod = ?, serverMod = ?, seedMod = ?, del = ?, seedDel = ?,\nlearningMaterialId = ?, chapter = ?, pos = ?, title = ?, content =?,\nisNew = ?, archived = ?, isSample = ?\nWHERE ? > mod OR (? > del AND ? > mod)",
                parameters = 30,
                binders = {
                    a(0, id)
                    a(1, mod)
                    a(2, serverMod)
                    a(3, seedMod)
                    a(4, del)
                    a(5, seedDel)
                    a(6, learningMaterialId)
                    bindString(7, chapter)
                    a(8, pos)
                    bindString(9, title)
                    bindString(10, content)
                    a(11, isNew)
                    a(12, archived)
                    a(13, isSample)
                    a(14, mod)
                    a(15, serverMod)
                    a(16, seedMod)
                    a(17, del)
                    a(18, seedDel)
                    a(19, learningMaterialId)
                    bindString(20, chapter)
                    a(21, pos)
                    bindString(22, title)
                    bindString(23, content)
                    a(24, isNew)
                    a(25, archived)
                    a(26, isSample)
                    a(27, mod)
                    a(28, del)
                    a(29, del)
                },
            ).await()
        }
        // Emitted once, after the transaction block has finished.
        w(-1783683134) { emit -> emit("lesson") }
    }

    // endregion commands

    // region queries

    fun get(id: Long): l7.e_2<Lesson> = getQuery(id) { id_, mod, serverMod, seedMod, del, seedDel, learningMaterialId, chapter, pos, title, content, isNew, archived, isSample ->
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
     * Rows that are deleted locally or in the seed are skipped. The !! throws if a stored content
     * is NULL.
     */
    fun getContent(): l7.e_2<String> = l7.f_2.b(
        -141755050,
        arrayOf("lesson"),
        v(),
        "Lesson.sq",
        "getContent",
        "SELECT content FROM lesson WHERE del = 0 AND seedDel = 0",
    ) { cursor -> cursor.getString(0)!! }

    /**
     * A row is returned if either its mod or its del is later than since, so a deletion stamped
     * after since shows up even when mod is older.
     */
    fun getLessonsChangedAfter(since: Long): l7.e_2<Lesson> = queryChangedAfter(since) { id, mod, serverMod, seedMod, del, seedDel, learningMaterialId, chapter, pos, title, content, isNew, archived, isSample ->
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
     * Applies the same filters as searchKnownQuery but has no isKnown guard. The count can
     * therefore be above zero while the paged list is empty.
     */
    fun searchKnownCount(query: String, deckIds: Collection<Long>): l7.e_2<Long> = SearchKnownCountQuery(query, deckIds) { cursor ->
        cursor.getLong(0)!!
    }

    fun searchNewCount(query: String, deckIds: Collection<Long>): l7.e_2<Long> = SearchNewCountQuery(query, deckIds) { cursor ->
        cursor.getLong(0)!!
    }

    fun getLessonsForCourse(learningMaterialId: Long): l7.e_2<Lesson> = queryLessonsForCourse(learningMaterialId) { id, mod, serverMod, seedMod, del, seedDel, learningMaterialId_, chapter, pos, title, content, isNew, archived, isSample ->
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

    fun getLessonsToUpload(): l7.e_2<Lesson> = queryLessonsToUpload() { id, mod, serverMod, seedMod, del, seedDel, learningMaterialId, chapter, pos, title, content, isNew, archived, isSample ->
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
    ) -> T): l7.e_2<T> {
        // The mapper reads columns by position, so the indexes 0 to 13 must follow the SELECT list
        // in GetQuery. A NULL in any column throws at its !!.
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
    ) -> T): l7.e_2<T> {
        // The column order matches the SELECT in ChangedAfterQuery, which is the same list as
        // GetQuery.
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
     * isKnown only feeds the "? = 1" guard, so any value other than 1 makes the query return no
     * rows.
     */
    fun <T : Any> searchKnownQuery(query: String, deckIds: Collection<Long>, isKnown: Long, limit: Long, offset: Long, mapper: (id: Long, title: String, learningMaterialId: Long, chapter: String, pos: Long, isNew: Long, isSample: Long) -> T): l7.e_2<T> {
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
     * Same layout as searchKnownQuery. The only difference is that rows must have isNew = 1.
     */
    fun <T : Any> searchNewQuery(query: String, deckIds: Collection<Long>, isKnown: Long, limit: Long, offset: Long, mapper: (id: Long, title: String, learningMaterialId: Long, chapter: String, pos: Long, isNew: Long, isSample: Long) -> T): l7.e_2<T> {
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
    ) -> T): l7.e_2<T> {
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
    ) -> T): l7.e_2<T> {
        // serverMod = -1 is the mark set by every local write in this class, and clearServerMod
        // sets it back to 0.
        return l7.f_2.b(
            -319713388,
            arrayOf("lesson"),
            v(),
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
        mapper: (o7.c_2) -> T,
    ) : l7.e_2<T>(mapper) {

        override fun <R> a(mapper: (o7.c_2) -> o7.b_2<R>): o7.b_2<R> {
            return this@MediaDao.v().T(
                identifier = -2025373277,
                sql = "SELECT lesson.id, lesson.mod, lesson.serverMod, lesson.seedMod, lesson.del, lesson.seedDel, lesson.learningMaterialId, lesson.chapter, lesson.pos, lesson.title, lesson.content, lesson.isNew, lesson.archived, lesson.isSample FROM lesson WHERE id = ?",
                mapper = mapper,
                parameters = 1,
                binders = {
                    a(0, id)
                },
            )
        }

        /**
         * Listeners are keyed on "lesson", the same name every write in this class emits.
         */
        override fun f(listener: l7.e_2.a_2) {
            this@MediaDao.v().v0(arrayOf("lesson"), listener)
        }

        override fun g(listener: l7.e_2.a_2) {
            this@MediaDao.v().O(arrayOf("lesson"), listener)
        }

        override fun toString(): String = "Lesson.sq:get"
    }

    private inner class ChangedAfterQuery<out T : Any>(
        private val since: Long,
        mapper: (o7.c_2) -> T,
    ) : l7.e_2<T>(mapper) {

        override fun <R> a(mapper: (o7.c_2) -> o7.b_2<R>): o7.b_2<R> {
            // since is bound twice, once for each side of the OR.
            return this@MediaDao.v().T(
                identifier = -1802471744,
                sql = "SELECT lesson.id, lesson.mod, lesson.serverMod, lesson.seedMod, lesson.del, lesson.seedDel, lesson.learningMaterialId, lesson.chapter, lesson.pos, lesson.title, lesson.content, lesson.isNew, lesson.archived, lesson.isSample FROM lesson\nWHERE mod > ? OR del > ?",
                mapper = mapper,
                parameters = 2,
                binders = {
                    a(0, since)
                    a(1, since)
                },
            )
        }

        override fun f(listener: l7.e_2.a_2) {
            this@MediaDao.v().v0(arrayOf("lesson"), listener)
        }

        override fun g(listener: l7.e_2.a_2) {
            this@MediaDao.v().O(arrayOf("lesson"), listener)
        }

        override fun toString(): String = "Lesson.sq:getLessonsChangedAfter"
    }

    private inner class SearchKnownCountQuery<out T : Any>(
        private val query: String,
        private val deckIds: Collection<Long>,
        mapper: (o7.c_2) -> T,
    ) : l7.e_2<T>(mapper) {

        override fun <R> a(mapper: (o7.c_2) -> o7.b_2<R>): o7.b_2<R> {
            // query is bound as is to both LIKE slots, so any % or _ wildcard must already be in
            // the caller's string. identifier is null because the IN list length varies with
            // deckIds.
            val _sql = """
          |SELECT COUNT(*)
          |FROM lesson
          |WHERE
          |    (title LIKE ? OR chapter LIKE ?) AND
          |    learningMaterialId IN ${this@MediaDao.u(deckIds.size)} AND
          |    del = 0 AND
          |    seedDel = 0 AND
          |    isNew = 0 AND
          |    archived = 0
          """.trimMargin()

            // Deck ids take slots 2 onward, after the two LIKE values. With 3 ids there are 5
            // parameters and the ids fill slots 2, 3 and 4.
            return this@MediaDao.v().T(
                identifier = null,
                sql = _sql,
                mapper = mapper,
                parameters = 2 + deckIds.size,
                binders = {
                    bindString(0, query)
                    bindString(1, query)
                    deckIds.forEachIndexed { index_, value_ ->
                        a(index_ + 2, value_)
                    }
                },
            )
        }

        override fun f(listener: l7.e_2.a_2) {
            this@MediaDao.v().v0(arrayOf("lesson"), listener)
        }

        override fun g(listener: l7.e_2.a_2) {
            this@MediaDao.v().O(arrayOf("lesson"), listener)
        }

        override fun toString(): String = "Lesson.sq:searchKnownCount"
    }

    private inner class SearchKnownQuery<out T : Any>(
        private val query: String,
        private val deckIds: Collection<Long>,
        private val isKnown: Long,
        private val limit: Long,
        private val offset: Long,
        mapper: (o7.c_2) -> T,
    ) : l7.e_2<T>(mapper) {

        override fun <R> a(mapper: (o7.c_2) -> o7.b_2<R>): o7.b_2<R> {
            // DESC applies only to id. learningMaterialId and pos sort ascending, and id breaks
            // ties within the same pos newest-first.
            val _sql = """
          |SELECT id, title, learningMaterialId, chapter, pos, isNew, isSample
          |FROM lesson
          |WHERE
          |    (title LIKE ? OR chapter LIKE ?) AND
          |    learningMaterialId IN ${this@MediaDao.u(deckIds.size)} AND
          |    del = 0 AND
          |    seedDel = 0 AND
          |    archived = 0 AND
          |    isNew = 0 AND
          |    ? = 1
          |ORDER BY learningMaterialId, pos, id DESC
          |LIMIT ?
          |OFFSET ?
          """.trimMargin()

            // Slots after the deck ids hold isKnown, limit and offset. With 3 deck ids, slots 2 to
            // 4 are the ids, 5 is isKnown, 6 is limit, 7 is offset, and there are 8 parameters in
            // all.
            return this@MediaDao.v().T(
                identifier = null,
                sql = _sql,
                mapper = mapper,
                parameters = 5 + deckIds.size,
                binders = {
                    bindString(0, query)
                    bindString(1, query)
                    deckIds.forEachIndexed { index_, value_ ->
                        a(index_ + 2, value_)
                    }
                    a(2 + deckIds.size, isKnown)
                    a(3 + deckIds.size, limit)
                    a(4 + deckIds.size, offset)
                },
            )
        }

        override fun f(listener: l7.e_2.a_2) {
            this@MediaDao.v().v0(arrayOf("lesson"), listener)
        }

        override fun g(listener: l7.e_2.a_2) {
            this@MediaDao.v().O(arrayOf("lesson"), listener)
        }

        override fun toString(): String = "Lesson.sq:searchKnown"
    }

    private inner class SearchNewCountQuery<out T : Any>(
        private val query: String,
        private val deckIds: Collection<Long>,
        mapper: (o7.c_2) -> T,
    ) : l7.e_2<T>(mapper) {

        override fun <R> a(mapper: (o7.c_2) -> o7.b_2<R>): o7.b_2<R> {
            // Differs from SearchKnownCountQuery only in isNew = 1.
            val _sql = """
          |SELECT COUNT(*)
          |FROM lesson
          |WHERE
          |    (title LIKE ? OR chapter LIKE ?) AND
          |    learningMaterialId IN ${this@MediaDao.u(deckIds.size)} AND
          |    del = 0 AND
          |    seedDel = 0 AND
          |    isNew = 1 AND
          |    archived = 0
          """.trimMargin()

            return this@MediaDao.v().T(
                identifier = null,
                sql = _sql,
                mapper = mapper,
                parameters = 2 + deckIds.size,
                binders = {
                    bindString(0, query)
                    bindString(1, query)
                    deckIds.forEachIndexed { index_, value_ ->
                        a(index_ + 2, value_)
                    }
                },
            )
        }

        override fun f(listener: l7.e_2.a_2) {
            this@MediaDao.v().v0(arrayOf("lesson"), listener)
        }

        override fun g(listener: l7.e_2.a_2) {
            this@MediaDao.v().O(arrayOf("lesson"), listener)
        }

        override fun toString(): String = "Lesson.sq:searchNewCount"
    }

    private inner class SearchNewQuery<out T : Any>(
        private val query: String,
        private val deckIds: Collection<Long>,
        private val isKnown: Long,
        private val limit: Long,
        private val offset: Long,
        mapper: (o7.c_2) -> T,
    ) : l7.e_2<T>(mapper) {

        override fun <R> a(mapper: (o7.c_2) -> o7.b_2<R>): o7.b_2<R> {
            val _sql = """
          |SELECT id, title, learningMaterialId, chapter, pos, isNew, isSample
          |FROM lesson
          |WHERE
          |    (title LIKE ? OR chapter LIKE ?) AND
          |    learningMaterialId IN ${this@MediaDao.u(deckIds.size)} AND
          |    del = 0 AND
          |    seedDel = 0 AND
          |    archived = 0 AND
          |    isNew = 1 AND
          |    ? = 1
          |ORDER BY learningMaterialId, pos, id DESC
          |LIMIT ?
          |OFFSET ?
          """.trimMargin()

            // The index layout is the same as in SearchKnownQuery: two LIKE values, then the deck
            // ids, then isKnown, limit and offset.
            return this@MediaDao.v().T(
                identifier = null,
                sql = _sql,
                mapper = mapper,
                parameters = 5 + deckIds.size,
                binders = {
                    bindString(0, query)
                    bindString(1, query)
                    deckIds.forEachIndexed { index_, value_ ->
                        a(index_ + 2, value_)
                    }
                    a(2 + deckIds.size, isKnown)
                    a(3 + deckIds.size, limit)
                    a(4 + deckIds.size, offset)
                },
            )
        }

        override fun f(listener: l7.e_2.a_2) {
            this@MediaDao.v().v0(arrayOf("lesson"), listener)
        }

        override fun g(listener: l7.e_2.a_2) {
            this@MediaDao.v().O(arrayOf("lesson"), listener)
        }

        override fun toString(): String = "Lesson.sq:searchNew"
    }

    private inner class LessonsForCourseQuery<out T : Any>(
        private val learningMaterialId: Long,
        mapper: (o7.c_2) -> T,
    ) : l7.e_2<T>(mapper) {

        override fun <R> a(mapper: (o7.c_2) -> o7.b_2<R>): o7.b_2<R> {
            // Skips lessons that are deleted locally or in the seed, and returns the rest in pos
            // order for the given learning material.
            return this@MediaDao.v().T(
                identifier = 959023388,
                sql = "SELECT lesson.id, lesson.mod, lesson.serverMod, lesson.seedMod, lesson.del, lesson.seedDel, lesson.learningMaterialId, lesson.chapter, lesson.pos, lesson.title, lesson.content, lesson.isNew, lesson.archived, lesson.isSample\nFROM lesson\nWHERE del = 0 AND seedDel = 0 AND learningMaterialId = ?\nORDER BY pos",
                mapper = mapper,
                parameters = 1,
                binders = {
                    a(0, learningMaterialId)
                },
            )
        }

        override fun f(listener: l7.e_2.a_2) {
            this@MediaDao.v().v0(arrayOf("lesson"), listener)
        }

        override fun g(listener: l7.e_2.a_2) {
            this@MediaDao.v().O(arrayOf("lesson"), listener)
        }

        override fun toString(): String = "Lesson.sq:lessonsForCourse"
    }
    // endregion private classes
}

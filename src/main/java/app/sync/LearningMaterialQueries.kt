/*
 * Gives typed access to the learningMaterial table: read queries turn each 21-column row into a
 * LearningMaterial or into any type a caller's mapper builds, and suspending writes insert, merge
 * or flag rows. Every row mapper reads cursor columns by position, so the SELECT column order and
 * the cursor indexes 0–20 must stay in step. The Query objects register listeners on the
 * learningMaterial table, one of them also on deck. Each of the three writes ends with
 * notifyQueries for learningMaterial so those listeners can re-run. Rows with serverMod = -1 are
 * listed for upload until markServerModSynced resets them to 0, while upsertIfNewer merges
 * incoming rows behind a guard on mod and del.
 */
package app.sync

import app.cash.sqldelight.Query
import app.cash.sqldelight.SuspendingTransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Extends SuspendingTransacterImpl so the write methods can use the suspending transaction block
 * and notifyQueries, and so every nested query class can reach the shared driver.
 */
class LearningMaterialQueries(driver: SqlDriver) : SuspendingTransacterImpl(driver) {
    /**
     * Builds a LearningMaterial from the 21 mapped values in the order the cursor supplies them.
     * The result holds at most one row when id is the table's key, and no row when the id is
     * absent.
     */
    fun getLearningMaterialById(id: Long) : Query<LearningMaterial> =
        getLearningMaterialByIdMapped(id) { id, mod, serverMod, seedMod, seedDel, del, lang, type, pos, name, totalLessons, totalCards, totalTrialLessons, totalTrialCards, description, prerequisite, madeByPublisher, iconSvg, iconBackgroundColor, studyName, excludeWordStats ->
            LearningMaterial(
            id,
            mod,
            serverMod,
            seedMod,
            seedDel,
            del,
            lang,
            type,
            pos,
            name,
            totalLessons,
            totalCards,
            totalTrialLessons,
            totalTrialCards,
            description,
            prerequisite,
            madeByPublisher,
            iconSvg,
            iconBackgroundColor,
            studyName,
            excludeWordStats
            )
        }

    /**
     * Reads columns 0–20 by position, using getLong for numeric columns and getString for text
     * columns. Each !! throws a NullPointerException if that column is NULL in the stored row, so
     * every selected column must hold a value. The mapper itself runs only when the returned Query
     * is executed, not when this method is called.
     */
    fun <T : Any> getLearningMaterialByIdMapped(id: Long, mapper: (
        id: Long,
        mod: Long,
        serverMod: Long,
        seedMod: Long,
        seedDel: Long,
        del: Long,
        lang: String,
        type: String,
        pos: Long,
        name: String,
        totalLessons: Long,
        totalCards: Long,
        totalTrialLessons: Long,
        totalTrialCards: Long,
        description: String,
        prerequisite: String,
        madeByPublisher: Long,
        iconSvg: String,
        iconBackgroundColor: Long,
        studyName: String,
        excludeWordStats: Long
    ) -> T) : Query<T> = ByIdQuery(id) { cursor ->
        mapper(
            cursor.getLong(0)!!,
            cursor.getLong(1)!!,
            cursor.getLong(2)!!,
            cursor.getLong(3)!!,
            cursor.getLong(4)!!,
            cursor.getLong(5)!!,
            cursor.getString(6)!!,
            cursor.getString(7)!!,
            cursor.getLong(8)!!,
            cursor.getString(9)!!,
            cursor.getLong(10)!!,
            cursor.getLong(11)!!,
            cursor.getLong(12)!!,
            cursor.getLong(13)!!,
            cursor.getString(14)!!,
            cursor.getString(15)!!,
            cursor.getLong(16)!!,
            cursor.getString(17)!!,
            cursor.getLong(18)!!,
            cursor.getString(19)!!,
            cursor.getLong(20)!!
        )
    }

    /**
     * Returns only ids of rows that are neither deleted nor seed-deleted and that have at least
     * one live deck row, meaning a deck with del = 0 and seedDel = 0 pointing back through
     * learningMaterialId. For example, a material whose only deck has del = 1 is left out. The
     * query lists both tables, so a change notified for either table marks it for re-running.
     */
    fun getAllDownloadedCourseIds() : Query<Long> = Query(-1562761178, arrayOf("learningMaterial", "deck"), driver, "LearningMaterial.sq", "getAllDownloadedCourses", """
        |SELECT learningMaterial.id FROM learningMaterial
        |WHERE del = 0 AND seedDel = 0
        |AND EXISTS (SELECT 1 FROM deck WHERE seedDel = 0 AND del = 0 AND learningMaterialId = learningMaterial.id)
    """.trimMargin()) { cursor -> cursor.getLong(0)!! }

    /**
     * Unlike the downloaded-course query, this one does not look at decks; any row with del = 0
     * and seedDel = 0 is listed, whatever its type.
     */
    fun getAllLearningMaterialIds() : Query<Long> = Query(427213416, arrayOf("learningMaterial"), driver, "LearningMaterial.sq", "getAllLearningMaterialIds", "SELECT id FROM learningMaterial WHERE del = 0 AND seedDel = 0") { cursor -> cursor.getLong(0)!! }

    /**
     * The lambda parameter is named lang_ because the function's own lang parameter is already in
     * scope under that name; both hold the same value, since the query filters on lang.
     */
    fun getCoursesForLang(lang: String) : Query<LearningMaterial> = getCoursesForLangMapped(lang) { id, mod, serverMod, seedMod, seedDel, del, lang_, type, pos, name, totalLessons, totalCards, totalTrialLessons, totalTrialCards, description, prerequisite, madeByPublisher, iconSvg, iconBackgroundColor, studyName, excludeWordStats ->
        LearningMaterial(
            id,
            mod,
            serverMod,
            seedMod,
            seedDel,
            del,
            lang_,
            type,
            pos,
            name,
            totalLessons,
            totalCards,
            totalTrialLessons,
            totalTrialCards,
            description,
            prerequisite,
            madeByPublisher,
            iconSvg,
            iconBackgroundColor,
            studyName,
            excludeWordStats
        )
    }

    /**
     * Rows come back ordered by pos ascending, keeping only live rows whose type is 'course' and
     * whose lang equals the argument. The list is empty when no such row exists. The cursor reads
     * by index exactly as in the by-id mapper, so the same NULL rule applies.
     */
    fun <T : Any> getCoursesForLangMapped(lang: String, mapper: (
        id: Long,
        mod: Long,
        serverMod: Long,
        seedMod: Long,
        seedDel: Long,
        del: Long,
        lang: String,
        type: String,
        pos: Long,
        name: String,
        totalLessons: Long,
        totalCards: Long,
        totalTrialLessons: Long,
        totalTrialCards: Long,
        description: String,
        prerequisite: String,
        madeByPublisher: Long,
        iconSvg: String,
        iconBackgroundColor: Long,
        studyName: String,
        excludeWordStats: Long
    ) -> T) : Query<T> = CoursesForLangQuery(lang) { cursor ->
        mapper(
            cursor.getLong(0)!!,
            cursor.getLong(1)!!,
            cursor.getLong(2)!!,
            cursor.getLong(3)!!,
            cursor.getLong(4)!!,
            cursor.getLong(5)!!,
            cursor.getString(6)!!,
            cursor.getString(7)!!,
            cursor.getLong(8)!!,
            cursor.getString(9)!!,
            cursor.getLong(10)!!,
            cursor.getLong(11)!!,
            cursor.getLong(12)!!,
            cursor.getLong(13)!!,
            cursor.getString(14)!!,
            cursor.getString(15)!!,
            cursor.getLong(16)!!,
            cursor.getString(17)!!,
            cursor.getLong(18)!!,
            cursor.getString(19)!!,
            cursor.getLong(20)!!
        )
    }

    /**
     * Wraps the same course filter as getCoursesForLang but returns at most one row, the course
     * with the lowest pos.
     */
    fun getFirstCourseForLang(lang: String) : Query<LearningMaterial> = getFirstCourseForLangMapped(lang) { id, mod, serverMod, seedMod, seedDel, del, lang_, type, pos, name, totalLessons, totalCards, totalTrialLessons, totalTrialCards, description, prerequisite, madeByPublisher, iconSvg, iconBackgroundColor, studyName, excludeWordStats ->
        LearningMaterial(
            id,
            mod,
            serverMod,
            seedMod,
            seedDel,
            del,
            lang_,
            type,
            pos,
            name,
            totalLessons,
            totalCards,
            totalTrialLessons,
            totalTrialCards,
            description,
            prerequisite,
            madeByPublisher,
            iconSvg,
            iconBackgroundColor,
            studyName,
            excludeWordStats
        )
    }

    /**
     * Relies on LIMIT 1 after ORDER BY pos. When two courses share the lowest pos, the SQL does
     * not fix which one is returned. A language with no live course gives an empty result rather
     * than an error.
     */
    fun <T : Any> getFirstCourseForLangMapped(lang: String, mapper: (
        id: Long,
        mod: Long,
        serverMod: Long,
        seedMod: Long,
        seedDel: Long,
        del: Long,
        lang: String,
        type: String,
        pos: Long,
        name: String,
        totalLessons: Long,
        totalCards: Long,
        totalTrialLessons: Long,
        totalTrialCards: Long,
        description: String,
        prerequisite: String,
        madeByPublisher: Long,
        iconSvg: String,
        iconBackgroundColor: Long,
        studyName: String,
        excludeWordStats: Long
    ) -> T) : Query<T> = FirstCourseForLangQuery(lang) { cursor ->
        mapper(
            cursor.getLong(0)!!,
            cursor.getLong(1)!!,
            cursor.getLong(2)!!,
            cursor.getLong(3)!!,
            cursor.getLong(4)!!,
            cursor.getLong(5)!!,
            cursor.getString(6)!!,
            cursor.getString(7)!!,
            cursor.getLong(8)!!,
            cursor.getString(9)!!,
            cursor.getLong(10)!!,
            cursor.getLong(11)!!,
            cursor.getLong(12)!!,
            cursor.getLong(13)!!,
            cursor.getString(14)!!,
            cursor.getString(15)!!,
            cursor.getLong(16)!!,
            cursor.getString(17)!!,
            cursor.getLong(18)!!,
            cursor.getString(19)!!,
            cursor.getLong(20)!!
        )
    }

    /**
     * modSince is compared with both mod and del, so a row counts as changed if either value is
     * greater than the threshold.
     */
    fun getLearningMaterialsChangedAfter(modSince: Long) : Query<LearningMaterial> = getLearningMaterialsChangedAfterMapped(modSince) { id, mod, serverMod, seedMod, seedDel, del, lang, type, pos, name, totalLessons, totalCards, totalTrialLessons, totalTrialCards, description, prerequisite, madeByPublisher, iconSvg, iconBackgroundColor, studyName, excludeWordStats ->
        LearningMaterial(
            id,
            mod,
            serverMod,
            seedMod,
            seedDel,
            del,
            lang,
            type,
            pos,
            name,
            totalLessons,
            totalCards,
            totalTrialLessons,
            totalTrialCards,
            description,
            prerequisite,
            madeByPublisher,
            iconSvg,
            iconBackgroundColor,
            studyName,
            excludeWordStats
        )
    }

    /**
     * Deleted rows are not filtered out here, so deletions are returned along with edits. For
     * example, with modSince 100, a row with mod 90 and del 120 is included, and so is a row with
     * mod 130 and del 0. A row with mod 100 and del 0 is not, because both tests are strict.
     */
    fun <T : Any> getLearningMaterialsChangedAfterMapped(modSince: Long, mapper: (
        id: Long,
        mod: Long,
        serverMod: Long,
        seedMod: Long,
        seedDel: Long,
        del: Long,
        lang: String,
        type: String,
        pos: Long,
        name: String,
        totalLessons: Long,
        totalCards: Long,
        totalTrialLessons: Long,
        totalTrialCards: Long,
        description: String,
        prerequisite: String,
        madeByPublisher: Long,
        iconSvg: String,
        iconBackgroundColor: Long,
        studyName: String,
        excludeWordStats: Long
    ) -> T) : Query<T> = ChangedAfterQuery(modSince) { cursor ->
        mapper(
            cursor.getLong(0)!!,
            cursor.getLong(1)!!,
            cursor.getLong(2)!!,
            cursor.getLong(3)!!,
            cursor.getLong(4)!!,
            cursor.getLong(5)!!,
            cursor.getString(6)!!,
            cursor.getString(7)!!,
            cursor.getLong(8)!!,
            cursor.getString(9)!!,
            cursor.getLong(10)!!,
            cursor.getLong(11)!!,
            cursor.getLong(12)!!,
            cursor.getLong(13)!!,
            cursor.getString(14)!!,
            cursor.getString(15)!!,
            cursor.getLong(16)!!,
            cursor.getString(17)!!,
            cursor.getLong(18)!!,
            cursor.getString(19)!!,
            cursor.getLong(20)!!
        )
    }

    /**
     * Lists every row whose serverMod is exactly -1, whether or not it is deleted.
     */
    fun getLearningMaterialsToUpload() : Query<LearningMaterial> = getLearningMaterialsToUploadMapped { id, mod, serverMod, seedMod, seedDel, del, lang, type, pos, name, totalLessons, totalCards, totalTrialLessons, totalTrialCards, description, prerequisite, madeByPublisher, iconSvg, iconBackgroundColor, studyName, excludeWordStats ->
        LearningMaterial(
            id,
            mod,
            serverMod,
            seedMod,
            seedDel,
            del,
            lang,
            type,
            pos,
            name,
            totalLessons,
            totalCards,
            totalTrialLessons,
            totalTrialCards,
            description,
            prerequisite,
            madeByPublisher,
            iconSvg,
            iconBackgroundColor,
            studyName,
            excludeWordStats
        )
    }

    /**
     * This is the only reader built directly from Query(...) with inline SQL rather than a nested
     * class, since it binds no arguments. Its listener is tied to learningMaterial, so
     * markServerModSynced's notification lets callers see the list shrink.
     */
    fun <T : Any> getLearningMaterialsToUploadMapped(mapper: (
        id: Long,
        mod: Long,
        serverMod: Long,
        seedMod: Long,
        seedDel: Long,
        del: Long,
        lang: String,
        type: String,
        pos: Long,
        name: String,
        totalLessons: Long,
        totalCards: Long,
        totalTrialLessons: Long,
        totalTrialCards: Long,
        description: String,
        prerequisite: String,
        madeByPublisher: Long,
        iconSvg: String,
        iconBackgroundColor: Long,
        studyName: String,
        excludeWordStats: Long
    ) -> T) : Query<T> = Query(259819956, arrayOf("learningMaterial"), driver, "LearningMaterial.sq", "getLearningMaterialsToUpload", """
        |SELECT learningMaterial.id, learningMaterial.mod, learningMaterial.serverMod, learningMaterial.seedMod, learningMaterial.seedDel, learningMaterial.del, learningMaterial.lang, learningMaterial.type, learningMaterial.pos, learningMaterial.name, learningMaterial.totalLessons, learningMaterial.totalCards, learningMaterial.totalTrialLessons, learningMaterial.totalTrialCards, learningMaterial.description, learningMaterial.prerequisite, learningMaterial.madeByRendalia, learningMaterial.iconSvg, learningMaterial.iconBackgroundColor, learningMaterial.studyName, learningMaterial.excludeWordStats FROM learningMaterial
        |WHERE serverMod = -1
    """.trimMargin()) { cursor ->
        mapper(
            cursor.getLong(0)!!,
            cursor.getLong(1)!!,
            cursor.getLong(2)!!,
            cursor.getLong(3)!!,
            cursor.getLong(4)!!,
            cursor.getLong(5)!!,
            cursor.getString(6)!!,
            cursor.getString(7)!!,
            cursor.getLong(8)!!,
            cursor.getString(9)!!,
            cursor.getLong(10)!!,
            cursor.getLong(11)!!,
            cursor.getLong(12)!!,
            cursor.getLong(13)!!,
            cursor.getString(14)!!,
            cursor.getString(15)!!,
            cursor.getLong(16)!!,
            cursor.getString(17)!!,
            cursor.getLong(18)!!,
            cursor.getString(19)!!,
            cursor.getLong(20)!!
        )
    }

    /**
     * Sets serverMod to 0 for every listed id, which takes those rows out of
     * getLearningMaterialsToUpload's serverMod = -1 filter. Ids with no matching row are simply
     * not updated.
     */
    suspend fun markServerModSynced(id: Collection<Long>) {
        // createArguments builds the parenthesised placeholder list with one ? per id. For
        // example, three ids give a list of three placeholders, so the statement text changes with
        // the collection size.
        val idIndexes = createArguments(count = id.size)
        // The identifier is null because the SQL text differs for each collection size, so one
        // cached statement cannot serve every call.
        driver.execute(null, """
        |UPDATE learningMaterial
        |SET serverMod = 0
        |WHERE id IN $idIndexes
        """.trimMargin(), id.size) {
            // Bind positions follow the collection's iteration order, index 0 first; the lambda
            // variable is named id_ because the parameter id is already taken by the collection.
            id.forEachIndexed { index, id_ ->
                bindLong(index, id_)
            }
        }.await()
        // Notifies listeners registered on learningMaterial after the update has completed,
        // including every Query built in this class.
        notifyQueries(-1600385631) { emit ->
            emit("learningMaterial")
        }
    }

    /**
     * Plain upsert with no ordering check: a conflicting row is overwritten with the incoming
     * values whatever its current mod. A new row always starts with del = 0. On conflict, del is
     * not in the SET list, so a row already marked deleted keeps its del value. For example, a
     * stored row with del 5 upserted again still has del 5.
     */
    suspend fun upsertLearningMaterial(
        id: Long?,
        mod: Long,
        serverMod: Long,
        seedMod: Long,
        seedDel: Long,
        lang: String,
        type: String,
        pos: Long,
        name: String,
        totalLessons: Long,
        totalCards: Long,
        totalTrialLessons: Long,
        totalTrialCards: Long,
        description: String,
        prerequisite: String,
        madeByPublisher: Long,
        iconSvg: String,
        iconBackgroundColor: Long,
        studyName: String,
        excludeWordStats: Long
    ) {
        // 39 = 20 VALUES placeholders plus 19 SET placeholders. Binds 20–38 follow the SET list
        // exactly as written, so adding or removing a column means shifting every later index.
        driver.execute(-1486481999, """INSERT
            |INTO learningMaterial(id, mod, serverMod, seedMod, seedDel, del, lang, type, pos, name, totalLessons, totalCards, totalTrialLessons, totalTrialCards, description, prerequisite, madeByRendalia, iconSvg, iconBackgroundColor, studyName, excludeWordStats)
            |VALUES (?, ?, ?, ?, ?, 0, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            |ON CONFLICT(id) DO UPDATE SET
            |mod = ?, serverMod = ?, seedMod = ?, seedDel = ?, lang = ?, type = ?, pos = ?, name = ?, totalLessons = ?, totalCards = ?, totalTrialLessons = ?, totalTrialCards = ?, description = ?, prerequisite = ?, madeByRendalia = ?, iconSvg = ?, iconBackgroundColor = ?, studyName = ?, excludeWordStats = ?
            """.trimMargin(), 39) {
            // id is a nullable Long, so this bind may place NULL in the id column; what the table
            // does with a NULL id depends on its schema.
            bindLong(0, id)
            bindLong(1, mod)
            bindLong(2, serverMod)
            bindLong(3, seedMod)
            bindLong(4, seedDel)
            bindString(5, lang)
            bindString(6, type)
            bindLong(7, pos)
            bindString(8, name)
            bindLong(9, totalLessons)
            bindLong(10, totalCards)
            bindLong(11, totalTrialLessons)
            bindLong(12, totalTrialCards)
            bindString(13, description)
            bindString(14, prerequisite)
            bindLong(15, madeByPublisher)
            bindString(16, iconSvg)
            bindLong(17, iconBackgroundColor)
            bindString(18, studyName)
            bindLong(19, excludeWordStats)
            bindLong(20, mod)
            bindLong(21, serverMod)
            bindLong(22, seedMod)
            bindLong(23, seedDel)
            bindString(24, lang)
            bindString(25, type)
            bindLong(26, pos)
            bindString(27, name)
            bindLong(28, totalLessons)
            bindLong(29, totalCards)
            bindLong(30, totalTrialLessons)
            bindLong(31, totalTrialCards)
            bindString(32, description)
            bindString(33, prerequisite)
            bindLong(34, madeByPublisher)
            bindString(35, iconSvg)
            bindLong(36, iconBackgroundColor)
            bindString(37, studyName)
            bindLong(38, excludeWordStats)
        }.await()
        // Runs after await, so listeners see the write only once the statement has finished.
        notifyQueries(-1486481999) { emit ->
            emit("learningMaterial")
        }
    }

    // The existing row is only overwritten when the incoming mod or del is greater than the stored one.
    suspend fun upsertIfNewer(
        id: Long,
        mod: Long,
        serverMod: Long,
        seedMod: Long,
        seedDel: Long,
        lang: String,
        type: String,
        pos: Long,
        name: String,
        totalLessons: Long,
        totalCards: Long,
        totalTrialLessons: Long,
        totalTrialCards: Long,
        description: String,
        prerequisite: String,
        madeByPublisher: Long,
        iconSvg: String,
        iconBackgroundColor: Long,
        studyName: String,
        excludeWordStats: Long,
        del: Long
    ) {
        // The single statement runs inside a suspending transaction; the notification below is
        // sent after the block returns.
        transaction {
            // Binds 0–19 fill VALUES, 20–39 fill the SET list in its written order, and 40–41 feed
            // the WHERE guard. When the guard is false, the conflicting row is left as it is and
            // no error is raised. For example, a stored mod of 50 with incoming mod 40 and del 0
            // against a stored del of 0 changes nothing.
            driver.execute(-471843744, """INSERT
                |INTO learningMaterial( id, mod, serverMod, seedMod, seedDel, del, lang, type, pos, name, totalLessons, totalCards, totalTrialLessons, totalTrialCards, description, prerequisite, madeByRendalia, iconSvg, iconBackgroundColor, studyName, excludeWordStats )
                |VALUES ( ?, ?, ?, ?, ?, 0, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )
                |ON CONFLICT(id) DO UPDATE SET
                |mod = ?, serverMod = ?, seedMod = ?, seedDel = ?, del = ?, lang = ?, type = ?, pos = ?, name = ?, totalLessons = ?, totalCards = ?, totalTrialLessons = ?, totalTrialCards = ?, description = ?, prerequisite = ?, madeByRendalia = ?, iconSvg = ?, iconBackgroundColor = ?, studyName = ?, excludeWordStats = ?
                |WHERE ? > mod OR ? > del
                """.trimMargin(), 42) {
                // Indexes 0–19 are the VALUES list; del has no bind there because the VALUES list
                // writes the literal 0 in its slot.
                bindLong(0, id)
                bindLong(1, mod)
                bindLong(2, serverMod)
                bindLong(3, seedMod)
                bindLong(4, seedDel)
                bindString(5, lang)
                bindString(6, type)
                bindLong(7, pos)
                bindString(8, name)
                bindLong(9, totalLessons)
                bindLong(10, totalCards)
                bindLong(11, totalTrialLessons)
                bindLong(12, totalTrialCards)
                bindString(13, description)
                bindString(14, prerequisite)
                bindLong(15, madeByPublisher)
                bindString(16, iconSvg)
                bindLong(17, iconBackgroundColor)
                bindString(18, studyName)
                bindLong(19, excludeWordStats)
                bindLong(20, mod)
                bindLong(21, serverMod)
                bindLong(22, seedMod)
                bindLong(23, seedDel)
                bindLong(24, del)
                bindString(25, lang)
                bindString(26, type)
                bindLong(27, pos)
                bindString(28, name)
                bindLong(29, totalLessons)
                bindLong(30, totalCards)
                bindLong(31, totalTrialLessons)
                bindLong(32, totalTrialCards)
                bindString(33, description)
                bindString(34, prerequisite)
                bindLong(35, madeByPublisher)
                bindString(36, iconSvg)
                bindLong(37, iconBackgroundColor)
                bindString(38, studyName)
                bindLong(39, excludeWordStats)
                // Bare mod and del in the WHERE guard refer to the stored row, so these two binds
                // compare the incoming values against it. For example, a stored mod of 50 with
                // incoming mod 40 and del 60, against a stored del of 0, passes through the del
                // test. The row is then rewritten, and its mod becomes 40.
                bindLong(40, mod)
                bindLong(41, del)
            }.await()
        }
        // The notification is sent even when the guard left the row unchanged, so listeners may
        // re-run without any data having changed.
        notifyQueries(1782747247) { emit ->
            emit("learningMaterial")
        }
    }

    /**
     * Backs getLearningMaterialById. As an inner class it uses the enclosing driver, and it keeps
     * id so every execution binds the same value.
     */
    private inner class ByIdQuery<out T : Any>(val id: Long, mapper: (SqlCursor) -> T) : Query<T>(mapper) {
        /**
         * Registering on learningMaterial ties this query to the notifyQueries calls in the write
         * methods, which all emit that table name.
         */
        override fun addListener(listener: Query.Listener) {
            driver.addListener("learningMaterial", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("learningMaterial", listener = listener)
        }

        /**
         * Binds id to the single placeholder each time the query runs. The SELECT order here is
         * the column order that the by-id mapper's indexes 0–20 expect.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-1710530538, """
        |SELECT learningMaterial.id, learningMaterial.mod, learningMaterial.serverMod, learningMaterial.seedMod, learningMaterial.seedDel, learningMaterial.del, learningMaterial.lang, learningMaterial.type, learningMaterial.pos, learningMaterial.name, learningMaterial.totalLessons, learningMaterial.totalCards, learningMaterial.totalTrialLessons, learningMaterial.totalTrialCards, learningMaterial.description, learningMaterial.prerequisite, learningMaterial.madeByRendalia, learningMaterial.iconSvg, learningMaterial.iconBackgroundColor, learningMaterial.studyName, learningMaterial.excludeWordStats FROM learningMaterial WHERE id = ?
        """.trimMargin(), mapper, 1) {
            bindLong(0, id)
        }

        /**
         * Used only as the text form of the query object, such as in logs or debugging output.
         */
        override fun toString(): String = "LearningMaterial.sq:get"
    }

    /**
     * Backs getCoursesForLang; the stored lang is bound fresh on every execution, and listeners
     * are kept by table name just as in the by-id query.
     */
    private inner class CoursesForLangQuery<out T : Any>(val lang: String, mapper: (SqlCursor) -> T) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
            driver.addListener("learningMaterial", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("learningMaterial", listener = listener)
        }

        /**
         * The type value is written into the SQL, not bound, so only rows whose type is exactly
         * 'course' match.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(642754869, """
        |SELECT learningMaterial.id, learningMaterial.mod, learningMaterial.serverMod, learningMaterial.seedMod, learningMaterial.seedDel, learningMaterial.del, learningMaterial.lang, learningMaterial.type, learningMaterial.pos, learningMaterial.name, learningMaterial.totalLessons, learningMaterial.totalCards, learningMaterial.totalTrialLessons, learningMaterial.totalTrialCards, learningMaterial.description, learningMaterial.prerequisite, learningMaterial.madeByRendalia, learningMaterial.iconSvg, learningMaterial.iconBackgroundColor, learningMaterial.studyName, learningMaterial.excludeWordStats FROM learningMaterial WHERE del = 0 AND seedDel = 0 AND lang = ? AND type = 'course' ORDER BY pos ASC
        """.trimMargin(), mapper, 1) {
            bindString(0, lang)
        }

        override fun toString(): String = "LearningMaterial.sq:getCoursesForLang"
    }

    /**
     * Backs getFirstCourseForLang with the same listener wiring and the same single lang bind as
     * the full course list.
     */
    private inner class FirstCourseForLangQuery<out T : Any>(val lang: String, mapper: (SqlCursor) -> T) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
            driver.addListener("learningMaterial", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("learningMaterial", listener = listener)
        }

        /**
         * Differs from the course-list SQL only by LIMIT 1 and by leaving the sort direction at
         * SQL's ascending default.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(1175795618, """
        |SELECT learningMaterial.id, learningMaterial.mod, learningMaterial.serverMod, learningMaterial.seedMod, learningMaterial.seedDel, learningMaterial.del, learningMaterial.lang, learningMaterial.type, learningMaterial.pos, learningMaterial.name, learningMaterial.totalLessons, learningMaterial.totalCards, learningMaterial.totalTrialLessons, learningMaterial.totalTrialCards, learningMaterial.description, learningMaterial.prerequisite, learningMaterial.madeByRendalia, learningMaterial.iconSvg, learningMaterial.iconBackgroundColor, learningMaterial.studyName, learningMaterial.excludeWordStats FROM learningMaterial WHERE del = 0 AND seedDel = 0 AND lang = ? AND type = 'course' ORDER BY pos LIMIT 1
        """.trimMargin(), mapper, 1) {
            bindString(0, lang)
        }

        override fun toString(): String = "LearningMaterial.sq:getFirstCourseForLang"
    }

    /**
     * Backs getLearningMaterialsChangedAfter and keeps the single threshold that feeds both
     * placeholders.
     */
    private inner class ChangedAfterQuery<out T : Any>(val modSince: Long, mapper: (SqlCursor) -> T) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
            driver.addListener("learningMaterial", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("learningMaterial", listener = listener)
        }

        /**
         * Declares two parameters even though the caller passes one value, because the threshold
         * appears once for mod and once for del.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(651256032, """
        |SELECT learningMaterial.id, learningMaterial.mod, learningMaterial.serverMod, learningMaterial.seedMod, learningMaterial.seedDel, learningMaterial.del, learningMaterial.lang, learningMaterial.type, learningMaterial.pos, learningMaterial.name, learningMaterial.totalLessons, learningMaterial.totalCards, learningMaterial.totalTrialLessons, learningMaterial.totalTrialCards, learningMaterial.description, learningMaterial.prerequisite, learningMaterial.madeByRendalia, learningMaterial.iconSvg, learningMaterial.iconBackgroundColor, learningMaterial.studyName, learningMaterial.excludeWordStats FROM learningMaterial
        |WHERE mod > ? OR del > ?
        """.trimMargin(), mapper, 2) {
            // The same modSince is bound at both positions, so the mod and del tests always use
            // one threshold.
            bindLong(0, modSince)
            bindLong(1, modSince)
        }

        override fun toString(): String = "LearningMaterial.sq:getLearningMaterialsChangedAfter"
    }
}

/*
 * Reads and writes rows of the CardWordRelation table through a SqlDriver. Each SELECT is wrapped
 * in a Query object that re-runs when the table is reported changed. Each read comes in two forms:
 * a plain method that builds CardWordRelation (or GetManyByDictForm) rows, and a Mapped twin that
 * passes the cursor columns, in SELECT order, to any caller mapper. Each suspending write awaits
 * its statement, then calls notifyQueries with "CardWordRelation" to wake the listeners that the
 * queries here register. The reads treat del = 0 as live. A serverMod of -1 marks rows that
 * selectForUpload returns until markUploaded or markUploadedByDictForms sets serverMod to 0.
 */
package app.sync

import app.cash.sqldelight.Query
import app.cash.sqldelight.SuspendingTransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Extends SuspendingTransacterImpl so the suspend writes can run inside its transactions and can
 * call notifyQueries. The driver passed in here is shared by every query and statement in the
 * class.
 */
class CardWordRelationQueries(driver: SqlDriver) : SuspendingTransacterImpl(driver) {

    /**
     * Builds whole CardWordRelation rows by passing the constructor to selectInSentenceFieldMapped
     * as the mapper. It returns only live rows of cardId whose isTargetWord is 0.
     */
    fun selectInSentenceField(cardId: Long): Query<CardWordRelation> = selectInSentenceFieldMapped(cardId) {
            mod,
            serverMod,
            del,
            seedMod,
            seedDel,
            cardId,
            dictForm,
            secondary,
            partOfSpeech,
            language,
            isTargetWord,
            occurrences 
        ->
        CardWordRelation(mod, serverMod, del, seedMod, seedDel, cardId, dictForm, secondary, partOfSpeech, language,
            isTargetWord, occurrences)
    }

    /**
     * Each column is read by index in SELECT order, from 0 for mod to 11 for occurrences. The !!
     * throws NullPointerException if a column comes back NULL, so a row maps only when all twelve
     * columns are non-null.
     */
    fun <T : Any> selectInSentenceFieldMapped(cardId: Long, mapper: (
    mod: Long,
    serverMod: Long,
    del: Long,
    seedMod: Long,
    seedDel: Long,
    cardId: Long,
    dictForm: String,
    secondary: String,
    partOfSpeech: String,
    language: String,
    isTargetWord: Long,
    occurrences: Long
    ) -> T): Query<T> = Card_in_sentence_fieldQuery(cardId) { cursor ->
        mapper(
            cursor.getLong(0)!!,
            cursor.getLong(1)!!,
            cursor.getLong(2)!!,
            cursor.getLong(3)!!,
            cursor.getLong(4)!!,
            cursor.getLong(5)!!,
            cursor.getString(6)!!,
            cursor.getString(7)!!,
            cursor.getString(8)!!,
            cursor.getString(9)!!,
            cursor.getLong(10)!!,
            cursor.getLong(11)!!
        )
    }

    /**
     * Keeps cardId so the query re-binds the same value each time it is re-executed after a
     * listener fires. The row mapper goes to Query, which applies it to each cursor row.
     */
    private inner class Card_in_sentence_fieldQuery<out T : Any>(private val cardId: Long, mapper: (SqlCursor) -> T) : Query<T>(mapper) {
        /**
         * The argument 1 is the number of ? placeholders, and the lambda binds cardId at index 0.
         * The filter del = 0 leaves out soft-deleted rows, and isTargetWord = 0 keeps only the
         * sentence-field rows.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-508812745, """
    |SELECT CardWordRelation.mod, CardWordRelation.serverMod, CardWordRelation.del, CardWordRelation.seedMod, CardWordRelation.seedDel, CardWordRelation.cardId, CardWordRelation.dictForm, CardWordRelation.secondary, CardWordRelation.partOfSpeech, CardWordRelation.language, CardWordRelation.isTargetWord, CardWordRelation.occurrences
    |FROM CardWordRelation
    |WHERE cardId = ? AND del = 0 AND isTargetWord = 0
    """.trimMargin(), mapper, 1) {
            bindLong(0, cardId)
        }

        /**
         * Registers the listener on the CardWordRelation table only, so it is told after any write
         * that emits that table name, which every write in this class does.
         */
        override fun addListener(listener: Query.Listener) {
            driver.addListener(*arrayOf("CardWordRelation"), listener = listener)
        }

        /**
         * Drops only a listener that was registered with the same table name through addListener.
         */
        override fun removeListener(listener: Query.Listener) {
            driver.removeListener(*arrayOf("CardWordRelation"), listener = listener)
        }

        /**
         * Returns a fixed label that pairs the .sq file name with the query name.
         */
        override fun toString(): String = "CardWordRelation.sq:getCardWordRelationInSentenceField"
    }

    /**
     * Builds rows the same way as selectInSentenceField, but for rows whose isTargetWord is 1.
     */
    fun selectInTargetField(cardId: Long): Query<CardWordRelation> = selectInTargetFieldMapped(cardId) {
            mod,
            serverMod,
            del,
            seedMod,
            seedDel,
            cardId,
            dictForm,
            secondary,
            partOfSpeech,
            language,
            isTargetWord,
            occurrences 
        ->
        CardWordRelation(mod, serverMod, del, seedMod, seedDel, cardId, dictForm, secondary, partOfSpeech, language,
            isTargetWord, occurrences)
    }

    fun <T : Any> selectInTargetFieldMapped(cardId: Long, mapper: (
    mod: Long,
    serverMod: Long,
    del: Long,
    seedMod: Long,
    seedDel: Long,
    cardId: Long,
    dictForm: String,
    secondary: String,
    partOfSpeech: String,
    language: String,
    isTargetWord: Long,
    occurrences: Long
    ) -> T): Query<T> = Card_in_target_fieldQuery(cardId) { cursor ->
        mapper(
            cursor.getLong(0)!!,
            cursor.getLong(1)!!,
            cursor.getLong(2)!!,
            cursor.getLong(3)!!,
            cursor.getLong(4)!!,
            cursor.getLong(5)!!,
            cursor.getString(6)!!,
            cursor.getString(7)!!,
            cursor.getString(8)!!,
            cursor.getString(9)!!,
            cursor.getLong(10)!!,
            cursor.getLong(11)!!
        )
    }

    /**
     * Differs from Card_in_sentence_fieldQuery only in its SQL filter and label.
     */
    private inner class Card_in_target_fieldQuery<out T : Any>(private val cardId: Long, mapper: (SqlCursor) -> T) : Query<T>(mapper) {
        /**
         * With isTargetWord = 1 here and 0 in the sentence-field query, a card's live relations
         * are split between the two queries, and deleted rows appear in neither.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(232803273, """
    |SELECT CardWordRelation.mod, CardWordRelation.serverMod, CardWordRelation.del, CardWordRelation.seedMod, CardWordRelation.seedDel, CardWordRelation.cardId, CardWordRelation.dictForm, CardWordRelation.secondary, CardWordRelation.partOfSpeech, CardWordRelation.language, CardWordRelation.isTargetWord, CardWordRelation.occurrences
    |FROM CardWordRelation
    |WHERE cardId = ? AND del = 0 AND isTargetWord = 1
    """.trimMargin(), mapper, 1) {
            bindLong(0, cardId)
        }

        override fun addListener(listener: Query.Listener) {
            driver.addListener(*arrayOf("CardWordRelation"), listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener(*arrayOf("CardWordRelation"), listener = listener)
        }

        override fun toString(): String = "CardWordRelation.sq:getCardWordRelationInTargetField"
    }

    /**
     * Returns rows edited or deleted after watermark, including soft-deleted ones, so callers see
     * deletions as well as edits.
     */
    fun selectChangedAfter(watermark: Long): Query<CardWordRelation> = selectChangedAfterMapped(watermark) {
            mod,
            serverMod,
            del,
            seedMod,
            seedDel,
            cardId,
            dictForm,
            secondary,
            partOfSpeech,
            language,
            isTargetWord,
            occurrences 
        ->
        CardWordRelation(mod, serverMod, del, seedMod, seedDel, cardId, dictForm, secondary, partOfSpeech, language,
            isTargetWord, occurrences)
    }

    /**
     * Uses the same column order and null rule as the other twelve-column mappers.
     */
    fun <T : Any> selectChangedAfterMapped(watermark: Long, mapper: (
    mod: Long,
    serverMod: Long,
    del: Long,
    seedMod: Long,
    seedDel: Long,
    cardId: Long,
    dictForm: String,
    secondary: String,
    partOfSpeech: String,
    language: String,
    isTargetWord: Long,
    occurrences: Long
    ) -> T): Query<T> = ChangedAfterQuery(watermark) { cursor ->
        mapper(
            cursor.getLong(0)!!,
            cursor.getLong(1)!!,
            cursor.getLong(2)!!,
            cursor.getLong(3)!!,
            cursor.getLong(4)!!,
            cursor.getLong(5)!!,
            cursor.getString(6)!!,
            cursor.getString(7)!!,
            cursor.getString(8)!!,
            cursor.getString(9)!!,
            cursor.getLong(10)!!,
            cursor.getLong(11)!!
        )
    }

    private inner class ChangedAfterQuery<out T : Any>(private val watermark: Long, mapper: (SqlCursor) -> T) : Query<T>(mapper) {
        /**
         * A row matches when either mod or del exceeds the watermark. With a watermark of 100, a
         * row with mod 90 and del 120 is returned because del is past 100. A live row with mod 90
         * and del 0 is not returned.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(431991808, """
    |SELECT CardWordRelation.mod, CardWordRelation.serverMod, CardWordRelation.del, CardWordRelation.seedMod, CardWordRelation.seedDel, CardWordRelation.cardId, CardWordRelation.dictForm, CardWordRelation.secondary, CardWordRelation.partOfSpeech, CardWordRelation.language, CardWordRelation.isTargetWord, CardWordRelation.occurrences
    |FROM CardWordRelation
    |WHERE mod > ? OR del > ?
    """.trimMargin(), mapper, 2) {
            // The same watermark fills both placeholders, so the count passed above is 2.
            bindLong(0, watermark)
            bindLong(1, watermark)
        }

        override fun addListener(listener: Query.Listener) {
            driver.addListener(*arrayOf("CardWordRelation"), listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener(*arrayOf("CardWordRelation"), listener = listener)
        }

        override fun toString(): String = "CardWordRelation.sq:getCardWordRelationsChangedAfter"
    }

    /**
     * Lists every row with serverMod = -1 whatever its del value, so soft-deleted rows are also
     * returned for upload.
     */
    fun selectForUpload(): Query<CardWordRelation> = selectForUploadMapped {
            mod,
            serverMod,
            del,
            seedMod,
            seedDel,
            cardId,
            dictForm,
            secondary,
            partOfSpeech,
            language,
            isTargetWord,
            occurrences 
        ->
        CardWordRelation(mod, serverMod, del, seedMod, seedDel, cardId, dictForm, secondary, partOfSpeech, language,
            isTargetWord, occurrences)
    }

    /**
     * Uses the library's Query factory instead of a private class because there is no parameter to
     * store. The factory receives the table to listen on plus the file and query names.
     */
    fun <T : Any> selectForUploadMapped(mapper: (
    mod: Long,
    serverMod: Long,
    del: Long,
    seedMod: Long,
    seedDel: Long,
    cardId: Long,
    dictForm: String,
    secondary: String,
    partOfSpeech: String,
    language: String,
    isTargetWord: Long,
    occurrences: Long
    ) -> T): Query<T> = Query(-91396908, arrayOf("CardWordRelation"), driver, "CardWordRelation.sq", "getCardWordRelationsToUpload", """
    |SELECT CardWordRelation.mod, CardWordRelation.serverMod, CardWordRelation.del, CardWordRelation.seedMod, CardWordRelation.seedDel, CardWordRelation.cardId, CardWordRelation.dictForm, CardWordRelation.secondary, CardWordRelation.partOfSpeech, CardWordRelation.language, CardWordRelation.isTargetWord, CardWordRelation.occurrences
    |FROM CardWordRelation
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
            cursor.getString(8)!!,
            cursor.getString(9)!!,
            cursor.getLong(10)!!,
            cursor.getLong(11)!!
        )
    }

    /**
     * Returns a single Boolean. It is true when at least one live row on any card has this exact
     * dictForm, secondary, partOfSpeech and language together with isTargetWord = 1.
     */
    fun selectIsTargetByWord(
        dictForm: String,
        secondary: String,
        partOfSpeech: String,
        language: String,
    ): Query<Boolean> = IsTargetByWordQuery(dictForm, secondary, partOfSpeech, language) { cursor ->
        cursor.getBoolean(0)!!
    }

    /**
     * Stores the four key strings so a re-run triggered by a listener binds the same values.
     */
    private inner class IsTargetByWordQuery<out T : Any>(
        private val dictForm: String,
        private val secondary: String,
        private val partOfSpeech: String,
        private val language: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        /**
         * EXISTS yields one row holding 0 or 1, which getBoolean reads. The four strings bind at
         * indices 0 to 3 in WHERE-clause order.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(411913633, """
    |SELECT EXISTS (
    |    SELECT 1
    |    FROM CardWordRelation
    |    WHERE dictForm = ? AND secondary = ? AND partOfSpeech = ? AND language = ? AND del = 0
    |    AND isTargetWord = 1
    |)
    """.trimMargin(), mapper, 4) {
            bindString(0, dictForm)
            bindString(1, secondary)
            bindString(2, partOfSpeech)
            bindString(3, language)
        }

        override fun addListener(listener: Query.Listener) {
            driver.addListener(*arrayOf("CardWordRelation"), listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener(*arrayOf("CardWordRelation"), listener = listener)
        }

        override fun toString(): String = "CardWordRelation.sq:getIsTargetByWord"
    }

    /**
     * Returns the rows that make selectIsTargetByWord true. Since the upserts' conflict key
     * includes cardId and isTargetWord, each card contributes at most one live target row for the
     * key.
     */
    fun selectIsTargetListByWord(
        dictForm: String,
        secondary: String,
        partOfSpeech: String,
        language: String,
    ): Query<CardWordRelation> = selectIsTargetListByWordMapped(dictForm, secondary, partOfSpeech, language) {
            mod,
            serverMod,
            del,
            seedMod,
            seedDel,
            cardId,
            dictForm,
            secondary,
            partOfSpeech,
            language,
            isTargetWord,
            occurrences 
        ->
        CardWordRelation(mod, serverMod, del, seedMod, seedDel, cardId, dictForm, secondary, partOfSpeech, language,
            isTargetWord, occurrences)
    }

    /**
     * Takes the four key strings first and the mapper last, and reads columns in the same order as
     * the other twelve-column mappers.
     */
    fun <T : Any> selectIsTargetListByWordMapped(
        dictForm: String,
        secondary: String,
        partOfSpeech: String,
        language: String,
        mapper: (
    mod: Long,
    serverMod: Long,
    del: Long,
    seedMod: Long,
    seedDel: Long,
    cardId: Long,
    dictForm: String,
    secondary: String,
    partOfSpeech: String,
    language: String,
    isTargetWord: Long,
    occurrences: Long
    ) -> T
    ): Query<T> = IsTargetListByWordQuery(dictForm, secondary, partOfSpeech, language) { cursor ->
        mapper(
            cursor.getLong(0)!!,
            cursor.getLong(1)!!,
            cursor.getLong(2)!!,
            cursor.getLong(3)!!,
            cursor.getLong(4)!!,
            cursor.getLong(5)!!,
            cursor.getString(6)!!,
            cursor.getString(7)!!,
            cursor.getString(8)!!,
            cursor.getString(9)!!,
            cursor.getLong(10)!!,
            cursor.getLong(11)!!
        )
    }

    private inner class IsTargetListByWordQuery<out T : Any>(
        private val dictForm: String,
        private val secondary: String,
        private val partOfSpeech: String,
        private val language: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-1424249889, """
    |SELECT CardWordRelation.mod, CardWordRelation.serverMod, CardWordRelation.del, CardWordRelation.seedMod, CardWordRelation.seedDel, CardWordRelation.cardId, CardWordRelation.dictForm, CardWordRelation.secondary, CardWordRelation.partOfSpeech, CardWordRelation.language, CardWordRelation.isTargetWord, CardWordRelation.occurrences
    |FROM CardWordRelation
    |WHERE dictForm = ? AND secondary = ? AND partOfSpeech = ? AND language = ? AND del = 0 AND isTargetWord = 1
    """.trimMargin(), mapper, 4) {
            // These bindings must stay in the order of the WHERE clause, because the placeholders
            // are positional.
            bindString(0, dictForm)
            bindString(1, secondary)
            bindString(2, partOfSpeech)
            bindString(3, language)
        }

        override fun addListener(listener: Query.Listener) {
            driver.addListener(*arrayOf("CardWordRelation"), listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener(*arrayOf("CardWordRelation"), listener = listener)
        }

        override fun toString(): String = "CardWordRelation.sq:getIsTargetListByWord"
    }

    /**
     * Joins each relation to its card to add card.deckId as a thirteenth column, returned as
     * GetManyByDictForm rows. Both the relation and its card must be live.
     */
    fun selectManyByDictForm(dictForms: Collection<String>, language: String): Query<GetManyByDictForm> = selectManyByDictFormMapped(dictForms, language) {
            mod,
            serverMod,
            del,
            seedMod,
            seedDel,
            cardId,
            dictForm,
            secondary,
            partOfSpeech,
            language,
            isTargetWord,
            occurrences,
            deckId 
        ->
        GetManyByDictForm(mod, serverMod, del, seedMod, seedDel, cardId, dictForm, secondary, partOfSpeech, language,
            isTargetWord, occurrences, deckId)
    }

    /**
     * The mapper takes thirteen values, and deckId is read from cursor index 12 with the same
     * non-null rule.
     */
    fun <T : Any> selectManyByDictFormMapped(dictForms: Collection<String>, language: String, mapper: (
    mod: Long,
    serverMod: Long,
    del: Long,
    seedMod: Long,
    seedDel: Long,
    cardId: Long,
    dictForm: String,
    secondary: String,
    partOfSpeech: String,
    language: String,
    isTargetWord: Long,
    occurrences: Long,
    deckId: Long
    ) -> T): Query<T> = ManyByDictFormQuery(dictForms, language) { cursor ->
        mapper(
            cursor.getLong(0)!!,
            cursor.getLong(1)!!,
            cursor.getLong(2)!!,
            cursor.getLong(3)!!,
            cursor.getLong(4)!!,
            cursor.getLong(5)!!,
            cursor.getString(6)!!,
            cursor.getString(7)!!,
            cursor.getString(8)!!,
            cursor.getString(9)!!,
            cursor.getLong(10)!!,
            cursor.getLong(11)!!,
            cursor.getLong(12)!!
        )
    }

    private inner class ManyByDictFormQuery<out T : Any>(private val dictForms: Collection<String>, private val language: String, mapper: (SqlCursor) -> T) : Query<T>(mapper) {
        /**
         * Passes null instead of a fixed identifier because the SQL text changes with the list
         * length. For dictForms ["a", "b"], the IN list gets two placeholders, "a" and "b" bind at
         * 0 and 1, language binds at 2, and the count passed is 3.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(null, """
          |SELECT
          |  CardWordRelation.mod, CardWordRelation.serverMod, CardWordRelation.del, CardWordRelation.seedMod, CardWordRelation.seedDel, CardWordRelation.cardId, CardWordRelation.dictForm, CardWordRelation.secondary, CardWordRelation.partOfSpeech, CardWordRelation.language, CardWordRelation.isTargetWord, CardWordRelation.occurrences,
          |  card.deckId
          |FROM CardWordRelation
          |JOIN card ON card.id = CardWordRelation.cardId
          |WHERE
          |  CardWordRelation.dictForm IN ${createArguments(dictForms.size)} AND
          |  CardWordRelation.language = ? AND
          |  CardWordRelation.del = 0 AND
          |  card.del = 0
          """.trimMargin(), mapper, dictForms.size + 1) {
            dictForms.forEachIndexed { index, dictForms_item ->
                bindString(index, dictForms_item)
            }
            // language always takes the slot right after the last dictForm, index dictForms.size,
            // matching its ? after the IN list.
            bindString(dictForms.size, language)
        }

        /**
         * Listens on both joined tables, so this query also re-runs after writes that emit card.
         * The writes in this class emit only CardWordRelation.
         */
        override fun addListener(listener: Query.Listener) {
            driver.addListener(*arrayOf("CardWordRelation", "card"), listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener(*arrayOf("CardWordRelation", "card"), listener = listener)
        }

        override fun toString(): String = "CardWordRelation.sq:getManyByDictForm"
    }

    /**
     * Clears the upload mark by setting serverMod to 0 on every row that matches this key and
     * isTargetWord. It applies across all cards and whether the row is deleted or not, because
     * cardId is not in the WHERE clause.
     */
    suspend fun markUploaded(
        dictForm: String,
        language: String,
        secondary: String,
        partOfSpeech: String,
        isTargetWord: Long,
    ) {
        driver.execute(7407359, """
        |UPDATE CardWordRelation
        |SET serverMod = 0
        |WHERE dictForm = ? AND language = ? AND secondary = ? AND partOfSpeech = ? AND isTargetWord = ?
        """.trimMargin(), 5) {
            bindString(0, dictForm)
            bindString(1, language)
            bindString(2, secondary)
            bindString(3, partOfSpeech)
            bindLong(4, isTargetWord)
        }.await()
        // Notifying only after await lets listening queries re-read once the update has completed.
        notifyQueries(7407359) { emit -> emit("CardWordRelation") }
    }

    /**
     * Sets serverMod to 0 on every row whose dictForm is in the list, whatever its language,
     * secondary, partOfSpeech, card or isTargetWord value. The statement text and its placeholder
     * count follow dictForms.size.
     */
    suspend fun markUploadedByDictForms(dictForms: Collection<String>) {
        driver.execute(null,  """
        |UPDATE CardWordRelation
        |SET serverMod = 0
        |WHERE dictForm IN ${createArguments(dictForms.size)}
        """.trimMargin(), dictForms.size) {
            // The ids bind from index 0, since this statement has no other placeholders.
            dictForms.forEachIndexed { index, dictForms_item ->
                bindString(index + 0, dictForms_item)
            }
        }.await()
        notifyQueries(865387437) { emit -> emit("CardWordRelation") }
    }

    /**
     * Soft-deletes every row of a language by writing the caller's del value, and queues those
     * rows for upload again with serverMod = -1. The rows stay in the table but drop out of every
     * read that filters on del = 0.
     */
    suspend fun markDeleted(del: Long, language: String) {
        driver.execute(-1886495662, """
        |UPDATE CardWordRelation
        |SET del = ?, serverMod = -1
        |WHERE language = ?
        """.trimMargin(), 2) {
            bindLong(0, del)
            bindString(1, language)
        }.await()
        notifyQueries(-1886495662) { emit -> emit("CardWordRelation") }
    }

    /**
     * Does the same for all relations of one card. Rows that are already deleted get the new del
     * value too.
     */
    suspend fun markDeletedByCardId(del: Long, cardId: Long) {
        driver.execute(-1586182961, """
        |UPDATE CardWordRelation
        |SET del = ?, serverMod = -1
        |WHERE cardId = ?
        """.trimMargin(), 2) {
            bindLong(0, del)
            bindLong(1, cardId)
        }.await()
        notifyQueries(-1586182961) { emit -> emit("CardWordRelation") }
    }

    /**
     * Binds del at index 0 and the ids from index 1 onward. For cardIds [7, 9], 7 binds at 1, 9
     * binds at 2, and the count passed is 3.
     */
    suspend fun markDeletedByCardIds(del: Long, cardIds: Collection<Long>) {
        driver.execute(null,  """
        |UPDATE CardWordRelation
        |SET del = ?, serverMod = -1
        |WHERE cardId IN ${createArguments(cardIds.size)}
        """.trimMargin(), 1 + cardIds.size) {
            bindLong(0, del)
            cardIds.forEachIndexed { index, cardIds_item ->
                bindLong(index + 1, cardIds_item)
            }
        }.await()
        notifyQueries(-1927031420) { emit -> emit("CardWordRelation") }
    }

    /**
     * Inserts a live row. If the six-column key already exists, it revives that row with del = 0
     * and overwrites mod, serverMod, seedMod, seedDel and occurrences. Unlike insertOrUpdate there
     * is no comparison with the stored values, so the row always takes the passed values.
     */
    suspend fun upsertRelation(
        mod: Long,
        serverMod: Long,
        seedMod: Long,
        seedDel: Long,
        cardId: Long,
        dictForm: String,
        secondary: String,
        partOfSpeech: String,
        language: String,
        isTargetWord: Long,
        occurrences: Long,
    ) {
        driver.execute(-1643083614, """
        |INSERT INTO CardWordRelation(
        |    mod, serverMod, del, seedMod, seedDel, cardId, dictForm, secondary, partOfSpeech, language, isTargetWord, occurrences
        |)
        |VALUES (
        |    ?, ?, 0, ?, ?, ?, ?, ?, ?, ?, ?, ?
        |)
        |ON CONFLICT(dictForm, secondary, partOfSpeech, language, isTargetWord, cardId) DO UPDATE SET
        |    mod = ?, serverMod = ?, del = 0, seedMod = ?, seedDel = ?, occurrences = ?
        """.trimMargin(), 16) {
            // Indices 0 to 10 fill the eleven VALUES placeholders, since del is the literal 0.
            // Indices 11 to 15 repeat mod, serverMod, seedMod, seedDel and occurrences for the
            // update clause, giving 16 in total.
            bindLong(0, mod)
            bindLong(1, serverMod)
            bindLong(2, seedMod)
            bindLong(3, seedDel)
            bindLong(4, cardId)
            bindString(5, dictForm)
            bindString(6, secondary)
            bindString(7, partOfSpeech)
            bindString(8, language)
            bindLong(9, isTargetWord)
            bindLong(10, occurrences)
            bindLong(11, mod)
            bindLong(12, serverMod)
            bindLong(13, seedMod)
            bindLong(14, seedDel)
            bindLong(15, occurrences)
        }.await()
        notifyQueries(-1643083614) { emit -> emit("CardWordRelation") }
    }

    /**
     * Undeletes every relation of a card and queues each one for upload again. It runs whether or
     * not the rows were deleted.
     */
    suspend fun restoreByCardId(cardId: Long) {
        driver.execute(1594753366, """
        |UPDATE CardWordRelation
        |SET del = 0, serverMod = -1
        |WHERE cardId = ?
        """.trimMargin(), 1) {
            bindLong(0, cardId)
        }.await()
        notifyQueries(1594753366) { emit -> emit("CardWordRelation") }
    }

    /**
     * Returns true if the table holds any row, soft-deleted rows included.
     */
    fun anyRowExists(): Query<Boolean> = Query(1308081374, arrayOf("CardWordRelation"), driver, "CardWordRelation.sq", "checkIfAnyRowExists", """
    |SELECT EXISTS(SELECT 1 FROM CardWordRelation)
    """.trimMargin()) { cursor ->
        cursor.getBoolean(0)!!
    }

    /**
     * Writes a full row, del included. On a key clash the stored row is replaced only when the
     * incoming mod is greater than the stored mod, or the incoming del is greater than the stored
     * del; otherwise the stored row is left unchanged.
     */
    suspend fun insertOrUpdate(
        mod: Long,
        serverMod: Long,
        del: Long,
        seedMod: Long,
        seedDel: Long,
        cardId: Long,
        dictForm: String,
        secondary: String,
        partOfSpeech: String,
        language: String,
        isTargetWord: Long,
        occurrences: Long,
    ) {
        // Take a stored row with mod 100 and del 0. An incoming row with mod 90 and del 0 fails
        // both tests and is ignored. An incoming row with mod 90 and del 95 passes the del test
        // and overwrites every column, so mod drops to 90.
        driver.execute(1612450592, """
        |INSERT INTO CardWordRelation(
        |    mod,
        |    serverMod,
        |    del,
        |    seedMod,
        |    seedDel,
        |    cardId,
        |    dictForm,
        |    secondary,
        |    partOfSpeech,
        |    language,
        |    isTargetWord,
        |    occurrences
        |)
        |VALUES (
        |    ?,
        |    ?,
        |    ?,
        |    ?,
        |    ?,
        |    ?,
        |    ?,
        |    ?,
        |    ?,
        |    ?,
        |    ?,
        |    ?
        |)
        |ON CONFLICT(dictForm, secondary, partOfSpeech, language, isTargetWord, cardId) DO UPDATE SET
        |    mod = ?,
        |    serverMod = ?,
        |    del = ?,
        |    seedMod = ?,
        |    seedDel = ?,
        |    cardId = ?,
        |    dictForm = ?,
        |    secondary = ?,
        |    partOfSpeech = ?,
        |    language = ?,
        |    isTargetWord = ?,
        |    occurrences = ?
        |WHERE ? > mod OR ? > del
        """.trimMargin(), 26) {
            // Indices 0 to 11 fill VALUES, 12 to 23 repeat the same twelve values for the SET
            // list, and 24 and 25 bind mod and del for the WHERE, 26 in all. The bare mod and del
            // in that WHERE refer to the stored row.
            bindLong(0, mod)
            bindLong(1, serverMod)
            bindLong(2, del)
            bindLong(3, seedMod)
            bindLong(4, seedDel)
            bindLong(5, cardId)
            bindString(6, dictForm)
            bindString(7, secondary)
            bindString(8, partOfSpeech)
            bindString(9, language)
            bindLong(10, isTargetWord)
            bindLong(11, occurrences)
            bindLong(12, mod)
            bindLong(13, serverMod)
            bindLong(14, del)
            bindLong(15, seedMod)
            bindLong(16, seedDel)
            bindLong(17, cardId)
            bindString(18, dictForm)
            bindString(19, secondary)
            bindString(20, partOfSpeech)
            bindString(21, language)
            bindLong(22, isTargetWord)
            bindLong(23, occurrences)
            bindLong(24, mod)
            bindLong(25, del)
        }.await()
        notifyQueries(1612450592) { emit -> emit("CardWordRelation") }
    }

    /**
     * Runs the same UPDATE as markDeleted: it soft-deletes every row of a language and sets
     * serverMod to -1.
     */
    suspend fun markDeletedByLanguage(del: Long, language: String) {
        driver.execute(325320092, """
        |UPDATE CardWordRelation
        |SET del = ?, serverMod = -1
        |WHERE language = ?
        """.trimMargin(), 2) {
            bindLong(0, del)
            bindString(1, language)
        }.await()
        notifyQueries(325320092) { emit -> emit("CardWordRelation") }
    }

}

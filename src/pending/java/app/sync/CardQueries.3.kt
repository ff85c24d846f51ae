package app.sync

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver
import kotlin.jvm.functions.Function3
import kotlin.jvm.functions.Function8
import kotlin.jvm.functions.FunctionN

// Builds the queries that count, fetch, update, delete and insert card rows.
class CardQueries(driver: SqlDriver) : TransacterImpl(driver) {

    fun countReviews(deckId: Long): Query<*> {
        return NewForDeckQuery(deckId) { cursor -> readLongValue(cursor) }
    }

    fun getAllCards(): Query<*> {
        return getAllCards(CardSettings2)
    }

    /**
     * This returns every row, including ones with del or seedDel set. The identifier keys the
     * driver's prepared statement, so it must stay unique to this SQL text.
     */
    fun getAllCards(mapper: FunctionN<*>): Query<*> {
        return Query(
            identifier = 778010646,
            queryKeys = arrayOf("card"),
            driver = driver,
            fileName = "Card.sq",
            label = "getAll",
            query = "SELECT card.id, card.mod, card.serverMod, card.del, card.deckId, card.cardTypeId, " +
                "card.created, card.primaryField, card.secondaryField, card.fields, card.words, card.due, " +
                "card.balancedDue, card.interval, card.factor, card.lastReview, card.reviewCount, card.passCount, " +
                "card.failCount, card.lapseCount, card.pos, card.lessonId, card.seedMod, card.notes, card.seedDel, " +
                "card.suspended, card.isSample, card.replacementCardId\nFROM card",
            mapper = { cursor -> readCardRowB(mapper, cursor) }
        )
    }

    fun getMappedCards(deckId: Long): Query<*> {
        return getMappedCards(deckId) { first: Long, second: Long?, third: Long -> createCardRef(first, second, third) }
    }

    /**
     * Moving a card also flags it for upload through serverMod = -1.
     */
    suspend fun updateCardDeck(mod: Long, deckId: Long, id: Long) {
        val queryResult = driver.execute(
            identifier = 1936268571,
            sql = "UPDATE card\nSET mod = ?,\n    deckId = ?,\n    serverMod = -1\nWHERE id = ?",
            parameters = 3,
            binders = { bindTripleB(mod, deckId, id, this) }
        )
        // The write must finish before observers are told, so a listener that re-runs its query
        // sees the new row.
        queryResult.await()
        // This uses the same identifier as the statement above. Listeners on the "card" table are
        // told the table changed.
        notifyQueries(
            1936268571
        ) { emit -> emitCardTwo(emit) }
    }

    fun getMappedCards(
        deckId: Long,
        mapper: Function3<*, *, *, *>
    ): Query<*> {
        return NewForDeckCourseQuery(deckId) { cursor -> readRowTriple(mapper, cursor) }
    }

    fun getAllNoDeleted(): Query<*> {
        return getAllNoDeleted(CardSettings3)
    }

    /**
     * Rows are kept only when both del and seedDel are 0, so either flag alone hides a card.
     */
    fun getAllNoDeleted(mapper: FunctionN<*>): Query<*> {
        return Query(
            identifier = 981419938,
            queryKeys = arrayOf("card"),
            driver = driver,
            fileName = "Card.sq",
            label = "getAllNoDeleted",
            query = "SELECT card.id, card.mod, card.serverMod, card.del, card.deckId, card.cardTypeId, " +
                "card.created, card.primaryField, card.secondaryField, card.fields, card.words, card.due, " +
                "card.balancedDue, card.interval, card.factor, card.lastReview, card.reviewCount, card.passCount, " +
                "card.failCount, card.lapseCount, card.pos, card.lessonId, card.seedMod, card.notes, card.seedDel, " +
                "card.suspended, card.isSample, card.replacementCardId\nFROM card WHERE del = 0 AND seedDel = 0",
            mapper = { cursor -> readCardRowC(mapper, cursor) }
        )
    }

    /**
     * Only del is cleared. A row whose seedDel is not 0 stays hidden from getAllNoDeleted.
     */
    suspend fun undeleteCard(id: Long) {
        val queryResult = driver.execute(
            identifier = 46645178,
            sql = "UPDATE card\nSET del = 0, serverMod = -1\nWHERE id = ?",
            parameters = 1,
            binders = { bindIdOne(id, this) }
        )
        queryResult.await()
        notifyQueries(
            46645178
        ) { emit -> emitCardThree(emit) }
    }

    fun getCardsInDecks(
        since: Long,
        deckIds: Collection<*>,
        limit: Long,
        offset: Long,
        mapper: Function8<*, *, *, *, *, *, *, *, *>
    ): Query<*> {
        return RecentlyAddedQuery(since, deckIds, limit, offset) { cursor -> readCardTuple(mapper, cursor) }
    }

    fun countModified(deckId: Long): Query<*> {
        return CardIdsByDeckIdQuery(deckId) { cursor -> readLongValueB(cursor) }
    }

    /**
     * This removes the row outright instead of setting del. The card then drops out of every query
     * here, getCardsToUpload included.
     */
    suspend fun deleteCard(id: Long) {
        val queryResult = driver.execute(
            identifier = 1092767279,
            sql = "DELETE\nFROM card\nWHERE id = ?",
            parameters = 1,
            binders = { bindIdTwo(id, this) }
        )
        queryResult.await()
        notifyQueries(
            1092767279
        ) { emit -> emitCardFour(emit) }
    }

    /**
     * This undeletes every card in the deck, using the same rule as undeleteCard: seedDel is not
     * touched.
     */
    suspend fun undeleteDeckCards(deckId: Long) {
        val queryResult = driver.execute(
            identifier = -718421117,
            sql = "UPDATE card\nSET del = 0, serverMod = -1\nWHERE deckId = ?",
            parameters = 1,
            binders = { bindIdThree(deckId, this) }
        )
        queryResult.await()
        notifyQueries(
            -718421117
        ) { emit -> emitCardFive(emit) }
    }

    fun countNew(cardId: Long): Query<*> {
        return CardTypeIdQuery(cardId) { cursor -> readLongValueC(cursor) }
    }

    fun getCardsByDeck(deckId: Long): Query<*> {
        return getCardsByDeck(deckId, CardSettings4)
    }

    /**
     * With REPLACE, a row that already has this id is removed and the new one is inserted in its
     * place. The 28 placeholders, the 28 columns and parameters = 28 must stay in step. serverMod
     * is taken from the card as given, not forced to -1.
     */
    suspend fun insertCard(card: Card2) {
        val queryResult = driver.execute(
            identifier = -481291671,
            sql = "REPLACE INTO card (id, mod, serverMod, del, deckId, cardTypeId, created, primaryField, secondaryField," +
                " fields, words, due, balancedDue, interval, factor, lastReview, reviewCount, passCount, failCount," +
                " lapseCount, pos, lessonId, seedMod, notes, seedDel, suspended, isSample, replacementCardId)" +
                "\nVALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?," +
                " ?, ?, ?, ?, ?, ?)",
            parameters = 28,
            binders = { bindCardRecord(card, this) }
        )
        queryResult.await()
        notifyQueries(
            -481291671
        ) { emit -> emitCardName(emit) }
    }

    /**
     * balancedDue is a Long here, while updateCardScheduling takes due as a Double.
     */
    suspend fun updateBalancedDue(mod: Long, id: Long, balancedDue: Long) {
        val queryResult = driver.execute(
            identifier = 681077944,
            sql = "UPDATE card\nSET balancedDue = ?, mod = ?, serverMod = -1\nWHERE id = ?",
            parameters = 3,
            binders = { bindTripleC(mod, id, balancedDue, this) }
        )
        queryResult.await()
        notifyQueries(
            681077944
        ) { emit -> emitCardNameAlt(emit) }
    }

    fun getCardsByDeck(deckId: Long, mapper: FunctionN<*>): Query<*> {
        return ChangedAfterQuery(deckId) { cursor -> mapCursorRow28(mapper, cursor) }
    }

    fun getCardsToUpload(): Query<*> {
        return getCardsToUpload(CardSettings5)
    }

    /**
     * This resets scheduling for the whole deck: factor goes back to 2.5 and the counters and
     * dates go to 0. It also sets del = 0, but seedDel, fields and pos are left as they are. Only
     * two values are bound: mod first, then deckId.
     */
    suspend fun resetDeckCards(mod: Long, deckId: Long) {
        val queryResult = driver.execute(
            identifier = 284604433,
            sql = "UPDATE card\nSET mod = ?, del = 0, serverMod = -1, due = 0, balancedDue = 0, interval = 0, factor = 2.5," +
                " lastReview = 0, reviewCount = 0, passCount = 0, failCount = 0, lapseCount = 0, notes = \"\", suspended = 0" +
                "\nWHERE deckId = ?",
            parameters = 2,
            binders = { bindTwoLongs2(mod, deckId, this) }
        )
        queryResult.await()
        notifyQueries(
            284604433
        ) { emit -> emitCardName2(emit) }
    }

    /**
     * Only notes and the upload flag change. mod is left as it was.
     */
    suspend fun updateNotes(notes: String, id: Long) {
        val queryResult = driver.execute(
            identifier = -622307194,
            sql = "UPDATE card\nSET notes = ?, serverMod = -1\nWHERE id = ?",
            parameters = 2,
            binders = { bindStringAndLong(notes, id, this) }
        )
        queryResult.await()
        notifyQueries(
            -622307194
        ) { emit -> emitCardName3(emit) }
    }

    /**
     * Every UPDATE in this class sets serverMod = -1, so this picks up rows changed locally. Rows
     * written by insertCard appear here only if the card already carries serverMod = -1.
     */
    fun getCardsToUpload(mapper: FunctionN<*>): Query<*> {
        return Query(
            identifier = -755732204,
            queryKeys = arrayOf("card"),
            driver = driver,
            fileName = "Card.sq",
            label = "getCardsToUpload",
            query = "SELECT card.id, card.mod, card.serverMod, card.del, card.deckId, card.cardTypeId, " +
                "card.created, card.primaryField, card.secondaryField, card.fields, card.words, card.due, " +
                "card.balancedDue, card.interval, card.factor, card.lastReview, card.reviewCount, card.passCount, " +
                "card.failCount, card.lapseCount, card.pos, card.lessonId, card.seedMod, card.notes, card.seedDel, " +
                "card.suspended, card.isSample, card.replacementCardId FROM card\nWHERE serverMod = -1",
            mapper = { cursor -> mapCursorRow28B(mapper, cursor) }
        )
    }

    fun countDeleted(cardId: Long): Query<*> {
        return GetDeckIdQuery(cardId) { cursor -> readFirstLong(cursor) }
    }

    suspend fun updateCardScheduling(
        mod: Long,
        id: Long,
        due: Double,
        factor: Double,
        balancedDue: Long,
        interval: Long,
        lastReview: Long,
        reviewCount: Long,
        passCount: Long,
        failCount: Long
    ) {
        val queryResult = driver.execute(
            identifier = -1030724692,
            sql = "UPDATE card\nSET mod = ?,\n    serverMod = -1,\n    due = ?,\n    balancedDue = ?," +
                "\n    interval = ?,\n    factor = ?,\n    lastReview = ?,\n    reviewCount = ?," +
                "\n    passCount = ?,\n    failCount = ?,\n    lapseCount = ?\nWHERE id = ?",
            parameters = 11,
            binders = RevlogSetLambda(mod, id, due, factor, balancedDue, interval, lastReview, reviewCount, passCount, failCount)
        )
        queryResult.await()
        notifyQueries(
            -1030724692
        ) { emit -> emitCardName5(emit) }
    }
}

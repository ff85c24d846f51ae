/*
 * Builds a Card from an untyped array. invoke rejects any array that is not exactly 28 long, then
 * casts slot by slot into the typed create, which forwards every value to the Card constructor
 * unchanged. Nothing is stored between calls, so the object can be shared freely, and typed
 * callers may use create and skip the casts.
 */
package app.sync

import kotlin.jvm.functions.FunctionN

/**
 * Implements FunctionN, the Kotlin function type for more than 22 parameters, so that Card can be
 * built from a 28-element argument array.
 */
object CardSettingsFactoryB : FunctionN<Card> {

    /**
     * Arguments go to Card by position, so the parameter names need not match its fields.
     */
    fun create(
        id: Long,
        mod: Long,
        serverMod: Long,
        deleted: Long,
        deckId: Long,
        created: Long,
        due: Long,
        primaryField: String,
        secondaryField: String,
        fields: String,
        words: String,
        failCount: Long,
        pos: Long,
        factor: Double,
        ease: Double,
        interval: Long,
        lastReview: Long,
        reviews: Long,
        lapses: Long,
        timeSpent: Long,
        lastReviewId: Long,
        cardTypeId: Long?,
        ordinal: Long,
        notes: String,
        balancedDue: Long,
        seedDel: Long,
        flags: Long,
        extra: Long
    ): Card = Card(
        id,
        mod,
        serverMod,
        deleted,
        deckId,
        created,
        due,
        primaryField,
        secondaryField,
        fields,
        words,
        failCount,
        pos,
        factor,
        ease,
        interval,
        lastReview,
        reviews,
        lapses,
        timeSpent,
        lastReviewId,
        cardTypeId,
        ordinal,
        notes,
        balancedDue,
        seedDel,
        flags,
        extra
    )

    /**
     * Must match both the size check in invoke and the number of create parameters, since generic
     * FunctionN callers size their argument arrays from it.
     */
    override val arity: Int
        get() = 28

    override fun invoke(vararg args: Any?): Card {
        // Runs before any slot is read, so a wrong-length array fails with this message instead of
        // an index error or with extra values dropped.
        if (args.size != 28) {
            throw IllegalArgumentException("Expected 28 arguments")
        }
        // The casts do not convert numbers. A boxed Int in a Long slot, or a Long in the Double
        // slots 13 and 14, fails. Null passes only in slot 21. Slots are read in order, so the
        // first mismatch throws before Card is constructed.
        return create(
            id = args[0] as Long,
            mod = args[1] as Long,
            serverMod = args[2] as Long,
            deleted = args[3] as Long,
            deckId = args[4] as Long,
            created = args[5] as Long,
            due = args[6] as Long,
            primaryField = args[7] as String,
            secondaryField = args[8] as String,
            fields = args[9] as String,
            words = args[10] as String,
            failCount = args[11] as Long,
            pos = args[12] as Long,
            factor = args[13] as Double,
            ease = args[14] as Double,
            interval = args[15] as Long,
            lastReview = args[16] as Long,
            reviews = args[17] as Long,
            lapses = args[18] as Long,
            timeSpent = args[19] as Long,
            lastReviewId = args[20] as Long,
            cardTypeId = args[21] as Long?,
            ordinal = args[22] as Long,
            notes = args[23] as String,
            balancedDue = args[24] as Long,
            seedDel = args[25] as Long,
            flags = args[26] as Long,
            extra = args[27] as Long
        )
    }
}

/*
 * Maps an Any? argument array onto a Card. invoke rejects any length other than 28, casts each
 * slot to the matching create parameter type and calls create, which hands the values unchanged
 * and in order to the Card constructor. The object keeps no state between calls, and create can be
 * called directly by code that already holds typed values, without casts.
 */
package app.sync

import kotlin.jvm.functions.FunctionN

/**
 * Implements FunctionN so a Card can be built from 28 arguments. Kotlin function types of fixed
 * arity end at 22.
 */
object CardSettingsFactoryI : FunctionN<Card> {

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
     * Read by generic FunctionN callers to decide how many values to supply. It must equal the
     * size check in invoke and the number of create parameters.
     */
    override val arity: Int
        get() = 28

    override fun invoke(vararg args: Any?): Card {
        // Checked before indexing, so a wrong-length array fails with this message instead of an
        // index error or with trailing values quietly ignored.
        if (args.size != 28) {
            throw IllegalArgumentException("Expected 28 arguments")
        }
        // Casts only check types, with no conversion. An Int in a Long slot fails, as does a Long
        // in slot 13 or 14, and null passes only at slot 21. Slots are cast in index order, so the
        // first mismatch throws and no Card is built.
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

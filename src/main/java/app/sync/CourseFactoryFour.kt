/*
 * Turns a 32-element untyped argument array into a Deck. Typed callers use create, which forwards
 * its parameters by position to the Deck constructor. Generic callers use invoke, which checks the
 * count, converts each slot to the type create expects and then delegates to create. No state is
 * kept, so every call yields an independent Deck.
 */
package app.sync

import kotlin.jvm.functions.FunctionN

object CourseFactoryFour : FunctionN<Any?> {
    /**
     * Must match both the count checked in invoke and the parameter count of create.
     */
    override val arity: Int
        get() = 32

    /**
     * Values reach Deck by position, so swapping two same-typed arguments in the call, such as
     * createdAt and updatedAt, still compiles but fills the wrong fields.
     */
    fun create(
        id: Long,
        parentId: Long,
        groupId: Long,
        ownerId: Long,
        lang: String,
        name: String,
        icon: String,
        createdAt: Long,
        updatedAt: Long,
        sortOrder: Long,
        version: Long,
        value1: Double,
        value2: Double,
        value3: Double,
        value4: Double,
        value5: Double,
        value6: Double,
        value7: Double,
        value8: Double,
        value9: Double,
        value10: Double,
        value11: Double,
        value12: Double,
        value13: Double,
        value14: Double,
        value15: Double,
        value16: Double,
        value17: Double,
        extraId: kotlin.Long?,
        rank: Long,
        level: Long,
        courseType: String
    ): Deck = Deck(
        id, parentId, groupId, ownerId, lang, name, icon, createdAt, updatedAt,
        sortOrder, version, value1, value2, value3, value4, value5, value6,
        value7, value8, value9, value10, value11, value12, value13, value14,
        value15, value16, value17, extraId, rank, level, courseType
    )

    /**
     * Numeric slots accept any Number: an Int 5 at index 11 becomes 5.0, and a Double 1.9 at index
     * 7 becomes 1 because toLong truncates.
     */
    override fun invoke(vararg values: Any?): Any? {
        // Any count other than 32, including an empty array, fails here before any index is read.
        if (values.size != 32) {
            throw IllegalArgumentException("Expected 32 arguments")
        }
        // A null or wrongly typed element in a non-nullable slot throws. Index 28 is cast straight
        // to Long?, so only null or a boxed Long passes there.
        return create(
            (values[0] as Number).toLong(),
            (values[1] as Number).toLong(),
            (values[2] as Number).toLong(),
            (values[3] as Number).toLong(),
            values[4] as String,
            values[5] as String,
            values[6] as String,
            (values[7] as Number).toLong(),
            (values[8] as Number).toLong(),
            (values[9] as Number).toLong(),
            (values[10] as Number).toLong(),
            (values[11] as Number).toDouble(),
            (values[12] as Number).toDouble(),
            (values[13] as Number).toDouble(),
            (values[14] as Number).toDouble(),
            (values[15] as Number).toDouble(),
            (values[16] as Number).toDouble(),
            (values[17] as Number).toDouble(),
            (values[18] as Number).toDouble(),
            (values[19] as Number).toDouble(),
            (values[20] as Number).toDouble(),
            (values[21] as Number).toDouble(),
            (values[22] as Number).toDouble(),
            (values[23] as Number).toDouble(),
            (values[24] as Number).toDouble(),
            (values[25] as Number).toDouble(),
            (values[26] as Number).toDouble(),
            (values[27] as Number).toDouble(),
            values[28] as kotlin.Long?,
            (values[29] as Number).toLong(),
            (values[30] as Number).toLong(),
            values[31] as String
        )
    }
}

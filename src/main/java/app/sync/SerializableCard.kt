/*
 * Holds a flat, serializable copy of one card's scheduling, content and deletion fields so
 * kotlinx.serialization can encode and decode it. The secondary constructor copies a Card field by
 * field and turns its numeric suspended and isSample flags into booleans, so the result can be
 * passed to any kotlinx.serialization format.
 */
package app.sync

import kotlinx.serialization.Serializable

/**
 * When decoding, a property with a default here may be absent from the input and then takes that
 * default. For example, a record without lessonId gets null and one without suspended gets false.
 * Properties without a default, such as id or due, must be present or decoding fails.
 */
@Serializable
data class SerializableCard(
    val id: Long,
    val isSeed: Boolean = false,
    val seedMod: Long = 0,
    val mod: Long,
    val serverMod: Long,
    val del: Long,
    val seedDel: Long = 0,
    val deckId: Long,
    val cardTypeId: Long,
    val created: Long,
    val primaryField: String,
    val secondaryField: String,
    val fields: String,
    val words: String,
    val due: Long,
    val balancedDue: Long,
    val interval: Double,
    val factor: Double,
    val lastReview: Long,
    val reviewCount: Long,
    val passCount: Long,
    val failCount: Long,
    val lapseCount: Long,
    val pos: Long = 0,
    val lessonId: Long? = null,
    val notes: String = "",
    val suspended: Boolean = false,
    val isSample: Boolean = false,
    val replacementCardId: Long = 0,
) {
    /**
     * Card stores suspended and isSample as numbers, so only a value above zero becomes true, and
     * zero or negative becomes false. isSeed is not read from the card; the caller chooses it.
     */
    constructor(card: Card, isSeed: Boolean) : this(
        id = card.id,
        isSeed = isSeed,
        seedMod = card.seedMod,
        mod = card.mod,
        serverMod = card.serverMod,
        del = card.del,
        seedDel = card.seedDel,
        deckId = card.deckId,
        cardTypeId = card.cardTypeId,
        created = card.created,
        primaryField = card.primaryField,
        secondaryField = card.secondaryField,
        fields = card.fields,
        words = card.words,
        due = card.due,
        balancedDue = card.balancedDue,
        interval = card.interval,
        factor = card.factor,
        lastReview = card.lastReview,
        reviewCount = card.reviewCount,
        passCount = card.passCount,
        failCount = card.failCount,
        lapseCount = card.lapseCount,
        pos = card.pos,
        lessonId = card.lessonId,
        notes = card.notes,
        suspended = card.suspended > 0,
        isSample = card.isSample > 0,
        replacementCardId = card.replacementCardId,
    )
}

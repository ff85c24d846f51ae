/*
 * An immutable record of one card's content, scheduling, review counts and sync columns. As a data
 * class, its equality, hash code and copy cover every field.
 */
package app.sync

/**
 * Flags such as suspended, isSample and seedDel are stored as Long, not Boolean, and lessonId is
 * the only nullable field.
 */
data class Card(
    val id: Long,
    val mod: Long,
    val serverMod: Long,
    val del: Long,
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
    val pos: Long,
    val lessonId: Long?,
    val seedMod: Long,
    val notes: String,
    val seedDel: Long,
    val suspended: Long,
    val isSample: Long,
    val replacementCardId: Long,
)

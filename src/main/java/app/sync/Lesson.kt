/*
 * Carries one lesson record as plain immutable values, with flag-like fields such as isNew,
 * archived and isSample stored as Long.
 */
package app.sync

data class Lesson(
    val id: Long,
    val mod: Long,
    val serverMod: Long,
    val seedMod: Long,
    val del: Long,
    val seedDel: Long,
    val learningMaterialId: Long,
    val chapter: String,
    val pos: Long,
    val title: String,
    val content: String,
    val isNew: Long,
    val archived: Long,
    val isSample: Long
)

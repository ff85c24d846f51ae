/*
 * Immutable record linking one card id to a word, with mod, serverMod, del and seed fields.
 */
package app.sync

data class CardWordRelation(
    val mod: Long,
    val serverMod: Long,
    val del: Long,
    val seedMod: Long,
    val seedDel: Long,
    val cardId: Long,
    val dictForm: String,
    val secondary: String,
    val partOfSpeech: String,
    val language: String,
    val isTargetWord: Long,
    val occurrences: Long
)

/*
 * Plain row holder pairing modification and deletion markers with a card's dictionary form,
 * language, target-word flag, occurrence count and deck.
 */
package app.sync

data class GetManyByDictForm(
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
    val occurrences: Long,
    val deckId: Long,
)

/*
 * Holds one synced word row, with its timestamps and flags stored as Long values, plus a nested
 * wrapper around a SQLDelight column adapter that converts KnownStatus to and from a String
 * column.
 */
package app.sync

import app.cash.sqldelight.ColumnAdapter

data class WordRecord(
    val dictForm: String,
    val secondary: String,
    val partOfSpeech: String,
    val language: String,
    val mod: Long,
    val serverMod: Long,
    val del: Long,
    val knownStatus: KnownStatus,
    val hasCard: Long,
    val tracked: Long,
    val created: Long,
    val isModern: Long
) {
    /**
     * Prints all twelve properties in declaration order.
     */
    override fun toString(): String =
        "WordList(dictForm=$dictForm, secondary=$secondary, partOfSpeech=$partOfSpeech, language=$language, " +
            "mod=$mod, serverMod=$serverMod, del=$del, knownStatus=$knownStatus, hasCard=$hasCard, " +
            "tracked=$tracked, created=$created, isModern=$isModern)"

    class KnownStatusAdapter(val knownStatusAdapter: ColumnAdapter<KnownStatus, String>)
}

package app.sync

import app.cash.sqldelight.ColumnAdapter

data class WordHistory (
    val id: Long,
    val dictForm: String,
    val secondary: String,
    val partOfSpeech: String,
    val language: String,
    val mod: Long,
    val serverMod: Long,
    val del: Long,
    val day: Long,
    val knownStatus: KnownStatus,
    val prevKnownStatus: KnownStatus?,
    val origin: Origin
) {
    /**
     * Column adapters SQLDelight uses to store KnownStatus and Origin as TEXT. prevKnownStatus
     * reuses a non-null adapter, since null columns are not passed to it.
     */
    class WordHistoryAdapters(
        val knownStatusAdapter: ColumnAdapter<KnownStatus, String>,
        val prevKnownStatusAdapter: ColumnAdapter<KnownStatus, String>,
        val originAdapter: ColumnAdapter<Origin, String>
    )
}

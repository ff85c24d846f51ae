package app.sync

/**
 * A row of the vacation table, in its column order.
 */
data class Vacation(
    val id: Long,
    val mod: Long,
    val serverMod: Long,
    val del: Long,
    val start: Long,
    val end: Long,
    val title: String,
    val factor: Double,
)

package app.sync

/**
 * A row of Review.sq's review counts by language: one day, its latest mod and its review count.
 */
data class TripleRow(
    val mod: Long,
    val day: Long,
    val reviewCount: Long,
)

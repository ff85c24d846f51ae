package app.sync

/**
 * A row of Review.sq's overview for one day: how many reviews of one type a deck had.
 */
data class LongTriple(
    val deckId: Long,
    val type: Long,
    val count: Long,
)

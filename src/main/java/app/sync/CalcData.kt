package app.sync

/**
 * A row of Card.sq's calcData: a card's id, due day and interval.
 */
data class CalcData(
    val id: Long,
    val due: Long,
    val interval: Double,
)

package app.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The decks of one language with their counts, and the totals over those decks
 * (ReviewScheduler2.buildReviewStats).
 */
@Serializable
@SerialName("io.rendalia.srscore.LangDecksOverview")
data class LangDecksOverview(
    val decks: MutableList<DeckOverview> = mutableListOf(),
    var totalDue: Long = 0,
    var totalNew: Long = 0,
    var totalPass: Long = 0,
    var totalFail: Long = 0,
    var totalLearn: Long = 0,
)

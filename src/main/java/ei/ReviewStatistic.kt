package ei

import kotlinx.serialization.Serializable

/** One day of the statistics overview: the date (yyyy-MM-dd), its review count and its ReviewStatus value. */
@Serializable
data class ReviewStatistic(val date2: String, val total: Long, val status: Long)

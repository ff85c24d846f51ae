/*
 * Serializable search hit with an id and type; card and lesson default to null when absent from
 * input.
 */
package app.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("io.rendalia.srscore.SearchResult")
data class SearchResult(
    val id: Long,
    val type: SearchResultType,
    val card: SearchResultCard? = null,
    val lesson: SearchResultLesson? = null
)

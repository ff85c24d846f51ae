package app.sync

import kotlinx.serialization.Serializable

/**
 * Represents a lesson from a search result.
 */
@Serializable
data class SearchResultLesson(
    val id: Long,
    val deckId: Long,
    val title: String,
    val chapter: String,
    val isNew: Boolean,
    val lessonNumber: Long,
    val isSample: Boolean
)

/*
 * Serializable lesson record with id, titles, new and locked flags and a counter, stored under a
 * fixed serial name.
 */
package app.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("io.rendalia.srscore.CourseLesson")
data class CourseLesson(
    val id: Long,
    val title: String,
    val subtitle: String,
    val isNew: Boolean,
    val isLocked: Boolean,
    val counter: Long
)

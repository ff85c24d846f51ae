/*
 * Serializable course entry with an optional lesson or card; unless isLesson is given, it defaults
 * to whether lesson is non-null.
 */
package app.sync

import kotlinx.serialization.Serializable

@Serializable
data class CourseItemSummary(
    val lesson: CourseLesson? = null,
    val card: CourseCardDetail? = null,
    val isLesson: Boolean = lesson != null
)

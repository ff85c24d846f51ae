/*
 * A plain row value: lessonId may be null, and isSample is stored as a Long.
 */
package app.sync

data class DueForDeckCourse(
    val id: Long,
    val lapseCount: Long,
    val lessonId: Long?,
    val isSample: Long,
)

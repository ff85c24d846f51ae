/*
 * Plain, non-serializable record of a course id, an optional lessonId and a Long isSample.
 */
package app.sync

data class NewForDeckCourse(
    val id: Long,
    val lessonId: Long?,
    val isSample: Long,
)

/*
 * Serializable record holding an id and two flags, written out under a fixed serial name.
 */
package app.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("io.rendalia.srscore.CourseCardLesson")
data class CourseCardLesson(
        val id: Long,
        val isNew: Boolean,
        val isSample: Boolean
)

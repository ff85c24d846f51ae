/*
 * A serializable card summary whose SerialName annotation fixes its serial name apart from the
 * Kotlin package.
 */
package app.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("io.rendalia.srscore.CourseCardStudy")
data class CourseCardStudy(
    val id: Long,
    val lessonId: Long?,
    val isSample: Boolean,
)

/*
 * Holds a lesson's id, counter, title and content for kotlinx serialization under a fixed serial
 * name.
 */
package app.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("io.rendalia.srscore.CourseLessonDetail")
class CourseLessonDetail(
    private val id: Long,
    private val counter: Long,
    private val title: String,
    private val content: String,
)

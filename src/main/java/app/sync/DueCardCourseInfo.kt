/*
 * Serializable pair of mutable CourseCardStudy lists, one for reviews and one for lapses.
 */
package app.sync

@kotlinx.serialization.Serializable
@kotlinx.serialization.SerialName("io.rendalia.srscore.DueCardCourseInfo")
data class DueCardCourseInfo (
    val reviews: ArrayList<CourseCardStudy>,
    val lapses: ArrayList<CourseCardStudy>
)

/*
 * Plain data class holding one learning material's sync fields, lesson and card totals and display
 * details. Flag-like values such as madeByPublisher and excludeWordStats are typed Long, not
 * Boolean.
 */
package app.sync

data class LearningMaterial(
    val id: Long,
    val mod: Long,
    val serverMod: Long,
    val seedMod: Long,
    val seedDel: Long,
    val del: Long,
    val lang: String,
    val type: String,
    val pos: Long,
    val name: String,
    val totalLessons: Long,
    val totalCards: Long,
    val totalTrialLessons: Long,
    val totalTrialCards: Long,
    val description: String,
    val prerequisite: String,
    val madeByPublisher: Long,
    val iconSvg: String,
    val iconBackgroundColor: Long,
    val studyName: String,
    val excludeWordStats: Long,
)

/*
 * Immutable serializable record of eight properties: an id, two names, three Long counts, an icon
 * colour held as a Long and icon SVG text. Hand-written equals and hashCode give it value
 * equality.
 */
package app.sync

import kotlinx.serialization.Serializable

@Serializable
class CourseDeckSummary(
        val id: Long,
        val name: String,
        val totalLessons: Long,
        val totalCards: Long,
        val newCardsCount: Long,
        val iconBackgroundColor: Long,
        val iconSvg: String,
        val studyName: String,
) {
    override operator fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CourseDeckSummary) return false

        // Equality also compares the full iconSvg text, so two summaries that differ only in icon
        // markup are unequal.
        if (id != other.id) return false
        if (name != other.name) return false
        if (totalLessons != other.totalLessons) return false
        if (totalCards != other.totalCards) return false
        if (newCardsCount != other.newCardsCount) return false
        if (iconBackgroundColor != other.iconBackgroundColor) return false
        if (iconSvg != other.iconSvg) return false
        if (studyName != other.studyName) return false

        return true
    }

    override fun hashCode(): Int {
        // A 31-multiplier chain over the same fields as equals; Int overflow simply wraps, which
        // does no harm to hashing.
        var result = id.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + totalLessons.hashCode()
        result = 31 * result + totalCards.hashCode()
        result = 31 * result + newCardsCount.hashCode()
        result = 31 * result + iconBackgroundColor.hashCode()
        result = 31 * result + iconSvg.hashCode()
        result = 31 * result + studyName.hashCode()
        return result
    }

    override fun toString(): String {
        // Prints every field, including the whole iconSvg string, so the output can be long.
        return "CourseDeckSummary(id=$id, name=$name, totalLessons=$totalLessons, " +
                "totalCards=$totalCards, newCardsCount=$newCardsCount, " +
                "iconBackgroundColor=$iconBackgroundColor, iconSvg=$iconSvg, studyName=$studyName)"
    }
}

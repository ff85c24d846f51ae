/*
 * Pairs a known count with an optional day, compared and hashed by both values; a null day hashes
 * as 0 and equals only another null day.
 */
package app.sync

class KnownCountByDay(
    val knownCount: Long,
    val day: Long?
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is KnownCountByDay) return false
        if (knownCount != other.knownCount) return false
        if (day != other.day) return false
        return true
    }

    override fun hashCode(): Int {
        var result = knownCount.hashCode()
        result = 31 * result + (day?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "GetKnownCountByDay(knownCount=$knownCount, day=$day)"
    }
}

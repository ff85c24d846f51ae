/*
 * Holds a balance snapshot made of a list of day balance factors, a day count and an IntArray
 * forecast of due cards. It is serialized under a fixed qualified name, and its equality, hashing
 * and text form are written by hand so the array is handled by content.
 */
package app.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("io.rendalia.srscore.BalanceInfo")
class BalanceInfo(
    @SerialName("dayBalanceFactors") val dayBalanceFactors: List<Double>,
    @SerialName("dayCount") val dayCount: Int,
    @SerialName("cardsDueForecast") val cardsDueForecast: IntArray
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BalanceInfo) return false
        if (dayBalanceFactors != other.dayBalanceFactors) return false
        if (dayCount != other.dayCount) return false
        // IntArray equality is by reference by default, so contentEquals is what lets two
        // snapshots with the same forecast numbers compare equal.
        if (!cardsDueForecast.contentEquals(other.cardsDueForecast)) return false
        return true
    }

    override fun hashCode(): Int {
        var result = dayBalanceFactors.hashCode()
        result = 31 * result + dayCount.hashCode()
        // contentHashCode matches the contentEquals check above, so equal snapshots get equal
        // hashes.
        result = 31 * result + cardsDueForecast.contentHashCode()
        return result
    }

    override fun toString(): String {
        return "BalanceInfo(dayBalanceFactors=$dayBalanceFactors, dayCount=$dayCount, cardsDueForecast=${cardsDueForecast.contentToString()})"
    }
}

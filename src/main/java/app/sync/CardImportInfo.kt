/*
 * Immutable serializable record of card import data whose hand-written equals, hashCode and
 * toString cover all four properties, so instances compare by value and can serve as map or set
 * keys.
 */
package app.sync

import kotlinx.serialization.Serializable

@Serializable
class CardImportInfo(
    val due: Long,
    val interval: Double,
    val words: List<WordToken> = emptyList(),
    val ankiTypeId: String? = null,
) {
    override operator fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CardImportInfo) return false

        if (due != other.due) return false
        // Uses compareTo rather than == so that NaN equals NaN and 0.0 differs from -0.0, which
        // matches Double.hashCode below.
        if (interval.compareTo(other.interval) != 0) return false
        if (words != other.words) return false
        if (ankiTypeId != other.ankiTypeId) return false

        return true
    }

    override fun hashCode(): Int {
        var result = due.hashCode()
        result = 31 * result + interval.hashCode()
        result = 31 * result + words.hashCode()
        result = 31 * result + (ankiTypeId?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "CardImportInfo(due=$due, interval=$interval, words=$words, ankiTypeId=$ankiTypeId)"
    }
}

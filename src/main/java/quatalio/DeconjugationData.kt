/*
 * Serializable record of an inflected form with its dictionary forms and an optional prefix,
 * compared by value.
 */
package quatalio

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name fixes the type identifier in serialized output, independent of this Kotlin
 * package.
 */
@Serializable
@SerialName("io.rendalia.srscore.quataLio.DeconjugationData")
class DeconjugationData(val dict: List<String>, val inflected: String, val prefix: String = "") {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DeconjugationData) return false
        if (this.dict != other.dict) return false
        if (this.inflected != other.inflected) return false
        if (this.prefix != other.prefix) return false
        return true
    }

    /**
     * Combines the three fields with multiplier 31, so instances equal under equals hash alike;
     * list order matters.
     */
    override fun hashCode(): Int {
        var result = this.dict.hashCode()
        result = 31 * result + this.inflected.hashCode()
        result = 31 * result + this.prefix.hashCode()
        return result
    }

    override fun toString(): String {
        return "DeconjugationData(dict=${this.dict}, inflected=${this.inflected}, prefix=${this.prefix})"
    }


}

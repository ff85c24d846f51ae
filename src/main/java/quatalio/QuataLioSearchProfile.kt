/*
 * Serializable holder of three nullable id lists, with value equality, hashing and a readable
 * string form.
 */
package quatalio

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("io.rendalia.srscore.quataLio.QuataLioSearchProfile")
class QuataLioSearchProfile(var entryIds: List<String>? = emptyList(), var frequencyIds: List<String>? = emptyList(), var vocabularyIds: List<String>? = emptyList()) {
    /**
     * Lists compare element by element; a null list equals only another null, never an empty list.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is QuataLioSearchProfile) return false
        if (this.entryIds != other.entryIds) return false
        if (this.frequencyIds != other.frequencyIds) return false;
        if (this.vocabularyIds != other.vocabularyIds) return false
        return true
    }

    /**
     * A null list hashes as 0, unlike an empty list, whose hash is 1. The fields are var, so
     * changing one after use as a map key changes its hash.
     */
    override fun hashCode(): Int {
        var result = this.entryIds?.hashCode() ?: 0
        result = 31 * result + (this.frequencyIds?.hashCode() ?: 0)
        result = 31 * result + (this.vocabularyIds?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "QuataLioSearchProfile(entryIds=${this.entryIds}, frequencyIds=${this.frequencyIds}, vocabularyIds=${this.vocabularyIds})"
    }


}

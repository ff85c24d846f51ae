/*
 * A serializable word record that carries a dictionary form, language, modification and deletion
 * stamps, known status and tracking flags. Its equals, hashCode and toString are written by hand
 * and cover all twelve constructor properties. This gives value semantics even though the type is
 * a plain class rather than a data class.
 */
package app.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The explicit serial name fixes the type name used in serialized output, so moving or renaming
 * the Kotlin class does not change it.
 */
@Serializable
@SerialName("io.rendalia.srscore.SerializableWord")
class SerializableWord(
    val dictForm: String,
    val secondary: String,
    val partOfSpeech: String,
    val language: String,
    val mod: Long,
    val serverMod: Long,
    val del: Long,
    val knownStatus: KnownStatus,
    val hasCard: Boolean = false,
    val tracked: Boolean,
    val created: Long = 0L,
    val isModern: Boolean = false
) {
    /**
     * Every property takes part in the comparison. Two words with the same dictForm but different
     * mod, for example, are not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SerializableWord) return false

        if (dictForm != other.dictForm) return false
        if (secondary != other.secondary) return false
        if (partOfSpeech != other.partOfSpeech) return false
        if (language != other.language) return false
        if (mod != other.mod) return false
        if (serverMod != other.serverMod) return false
        if (del != other.del) return false
        if (knownStatus != other.knownStatus) return false
        if (hasCard != other.hasCard) return false
        if (tracked != other.tracked) return false
        if (created != other.created) return false
        if (isModern != other.isModern) return false

        return true
    }

    /**
     * Each step multiplies the running value by 31 before adding the next property's hash, so
     * field order matters. The fields match those checked in equals, which keeps equal objects at
     * equal hash codes.
     */
    override fun hashCode(): Int {
        var result = dictForm.hashCode()
        result = 31 * result + secondary.hashCode()
        result = 31 * result + partOfSpeech.hashCode()
        result = 31 * result + language.hashCode()
        result = 31 * result + mod.hashCode()
        result = 31 * result + serverMod.hashCode()
        result = 31 * result + del.hashCode()
        result = 31 * result + knownStatus.hashCode()
        result = 31 * result + hasCard.hashCode()
        result = 31 * result + tracked.hashCode()
        result = 31 * result + created.hashCode()
        result = 31 * result + isModern.hashCode()
        return result
    }

    /**
     * The output lists all twelve properties in declaration order, for example
     * "SerializableWord(dictForm=..., ..., isModern=false)".
     */
    override fun toString(): String {
        return "SerializableWord(" +
                "dictForm=$dictForm, " +
                "secondary=$secondary, " +
                "partOfSpeech=$partOfSpeech, " +
                "language=$language, " +
                "mod=$mod, " +
                "serverMod=$serverMod, " +
                "del=$del, " +
                "knownStatus=$knownStatus, " +
                "hasCard=$hasCard, " +
                "tracked=$tracked, " +
                "created=$created, " +
                "isModern=$isModern" +
                ")"
    }
}

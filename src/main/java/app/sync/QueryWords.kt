/*
 * Holds one row of a word query: the dictForm, secondary, partOfSpeech and language strings, a
 * KnownStatus, and a set of Long values (mod, serverMod, del, hasCard, tracked, created, isModern,
 * actualHasCard, total). Equality, hashing and the text form are written by hand, and each covers
 * all fourteen properties, private ones included. As a result, two rows match only when every
 * column matches, and a change to any column also changes the hash.
 */
package app.sync

class QueryWords(
    val dictForm: String,
    val secondary: String,
    val partOfSpeech: String,
    val language: String,
    private val mod: Long,
    private val serverMod: Long,
    private val del: Long,
    val knownStatus: KnownStatus,
    private val hasCard: Long,
    val tracked: Long,
    private val created: Long,
    val isModern: Long,
    val actualHasCard: Long,
    val total: Long
) {
    /**
     * Private fields such as mod, del and created take part too, so rows that differ only in
     * values callers cannot read still compare unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is QueryWords) return false
        if (dictForm != other.dictForm) return false
        if (secondary != other.secondary) return false
        if (partOfSpeech != other.partOfSpeech) return false
        if (language != other.language) return false
        if (mod != other.mod) return false
        if (serverMod != other.serverMod) return false
        if (del != other.del) return false
        // knownStatus is compared with its own equals, so whether two statuses match is decided by
        // KnownStatus.
        if (knownStatus != other.knownStatus) return false
        if (hasCard != other.hasCard) return false
        if (tracked != other.tracked) return false
        if (created != other.created) return false
        if (isModern != other.isModern) return false
        if (actualHasCard != other.actualHasCard) return false
        if (total != other.total) return false
        return true
    }

    override fun hashCode(): Int {
        // Folds each field with the usual 31 multiplier, in the same order as equals, so equal
        // rows always produce equal hashes; Int overflow only wraps the value.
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
        result = 31 * result + actualHasCard.hashCode()
        result = 31 * result + total.hashCode()
        return result
    }

    override fun toString(): String {
        // Private fields are printed as well, so the text form shows every column of the row.
        return "QueryWords(dictForm=$dictForm, secondary=$secondary, partOfSpeech=$partOfSpeech, language=$language, mod=$mod, serverMod=$serverMod, del=$del, knownStatus=$knownStatus, hasCard=$hasCard, tracked=$tracked, created=$created, isModern=$isModern, actualHasCard=$actualHasCard, total=$total)"
    }
}

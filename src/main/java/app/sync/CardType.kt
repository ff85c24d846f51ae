/*
 * Immutable record of seven properties with hand-written equals and hashCode over all of them;
 * unlike the other classes here it has no @Serializable annotation.
 */
package app.sync

class CardType(
    val id: Long,
    val mod: Long,
    val serverMod: Long,
    val del: Long,
    val lang: String,
    val name: String,
    val config: String,
) {
    override operator fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CardType) return false

        // All seven fields take part, so copies that differ only in mod, serverMod or del are
        // unequal.
        if (id != other.id) return false
        if (mod != other.mod) return false
        if (serverMod != other.serverMod) return false
        if (del != other.del) return false
        if (lang != other.lang) return false
        if (name != other.name) return false
        if (config != other.config) return false

        return true
    }

    override fun hashCode(): Int {
        // Hashes the same fields in the same order as equals, so equal objects hash equally; for
        // example, id 1 and mod 2 give 31*1+2=33 before the later fields are folded in.
        var result = id.hashCode()
        result = 31 * result + mod.hashCode()
        result = 31 * result + serverMod.hashCode()
        result = 31 * result + del.hashCode()
        result = 31 * result + lang.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + config.hashCode()
        return result
    }

    override fun toString(): String {
        return "Card_type(id=$id, mod=$mod, serverMod=$serverMod, del=$del, lang=$lang, name=$name, config=$config)"
    }
}

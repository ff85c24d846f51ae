/*
 * Pairs each relation kind object with a fixed string and converts between the two.
 */
package app.sync

sealed class RelationKind {
    object CardWordRelation : RelationKind()
    object LegacyMigration : RelationKind()

    /**
     * This when is exhaustive over the sealed subclasses, so any new kind must get a string here
     * before it compiles.
     */
    override fun toString(): String {
        return when(this) {
            is CardWordRelation -> "CardWordRelation"
            is LegacyMigration -> "LegacyMigration"
        }
    }

    companion object {
        /**
         * Inverts toString exactly; any other string, including different casing, yields null.
         */
        fun fromValue(value: String): RelationKind? {
            return when(value) {
                "CardWordRelation" -> CardWordRelation
                "LegacyMigration" -> LegacyMigration
                else -> null
            }
        }
    }
}

/*
 * Immutable keyed string entry carrying mod, serverMod and del Long values.
 */
package app.sync

data class KeyValue(
    val key: String,
    val entry: String,
    val mod: Long,
    val serverMod: Long,
    val del: Long
)

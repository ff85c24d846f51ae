/*
 * Serializable vacation record carrying id, mod, serverMod, del, start, end, title and a factor.
 */
package app.sync

import kotlinx.serialization.Serializable

@Serializable
data class SerializableVacation(
    val id: Long,
    val mod: Long,
    val serverMod: Long,
    val del: Long,
    val start: Long,
    val end: Long,
    val title: String,
    val factor: Double,
)

/*
 * Serializable key/entry record with local and server modification stamps, stored under a fixed
 * serial name.
 */
package app.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("io.rendalia.srscore.SerializableKeyValue")
data class SerializableKeyValue(
    val key: String,
    val entry: String,
    val mod: Long,
    val serverMod: Long,
    val del: Long
)

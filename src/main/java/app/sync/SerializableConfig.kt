package app.sync

import kotlinx.serialization.Serializable

/** The synced config row (the config table's one JSON value) as SyncObject carries it. */
@Serializable
data class SerializableConfig(
    val mod: Long,
    val serverMod: Long,
    val config: String,
)

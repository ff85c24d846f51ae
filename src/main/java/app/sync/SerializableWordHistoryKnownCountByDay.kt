/*
 * Serializable pair of a day and its known count; both are nullable but have no defaults, so both
 * keys must be present when decoding.
 */
package app.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("io.rendalia.srscore.SerializableWordHistoryKnownCountByDay")
data class SerializableWordHistoryKnownCountByDay (
    val day: Long?,
    val knownCount: Long?,
)

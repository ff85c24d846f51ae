/*
 * Serializable snapshot of one deck's id, name and per-deck counts, encoded under a fixed serial
 * name.
 */
package app.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("io.rendalia.srscore.DeckOverview")
data class DeckOverview(
    val id: Long,
    val name: String,
    val dueCount: Long,
    val newCount: Long,
    val passCount: Long,
    val failCount: Long,
    val learnCount: Long
)

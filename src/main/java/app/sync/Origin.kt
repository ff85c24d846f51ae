/*
 * Serializable four-constant enum, encoded under a fixed serial name rather than its class name.
 */
package app.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("io.rendalia.srscore.Origin")
enum class Origin {
    STUDY,
    MANUAL,
    RENDALIA_MEMORY_RECALCULATION,
    LEGACY_CONVERSION
}

package app.sync

import sn.SerialName
import sn.Serializable

@Serializable
@SerialName("io.rendalia.srscore.Origin")
enum class Origin {
    STUDY,
    MANUAL,
    RENDALIA_MEMORY_RECALCULATION,
    LEGACY_CONVERSION
}

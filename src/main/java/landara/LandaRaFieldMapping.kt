package landara

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("io.rendalia.srscore.anki.LandaRaFieldMapping")
data class LandaRaFieldMapping(val srcIdx: Int,
                                  val dstIdx: Int) {
    /**
     * The empty companion lets extension functions target LandaRaFieldMapping itself.
     */
    companion object
}

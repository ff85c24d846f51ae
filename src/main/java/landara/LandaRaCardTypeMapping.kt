/*
 * Pairs a srcId with a nullable dstId, a list of field index mappings and two nullable
 * known-status flags, all serializable.
 */
package landara

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("io.rendalia.srscore.anki.LandaRaCardTypeMapping")
data class LandaRaCardTypeMapping(val srcId: String,
                                     val dstId: Long?,
                                     val fields: ArrayList<LandaRaFieldMapping>,
                                     val calculateTargetWordKnownStatus: Boolean?,
                                     val calculateSentenceWordsKnownStatus: Boolean?) {
    /**
     * The empty companion lets extension functions target the type itself.
     */
    companion object
}

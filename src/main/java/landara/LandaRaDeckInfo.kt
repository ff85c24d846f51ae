/*
 * Describes a deck by id and name, with its card counts and card types, as a serializable value.
 */
package landara

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * totalCardCount defaults to 0, so decoding input that omits it still builds an object.
 */
@Serializable
@SerialName("io.rendalia.srscore.anki.LandaRaDeckInfo")
data class LandaRaDeckInfo(val id: Long,
                              val name: String,
                              val cardCount: Int,
                              val totalCardCount: Int = 0,
                              val cardTypes: ArrayList<LandaRaCardTypeInfo>) {
    companion object
}

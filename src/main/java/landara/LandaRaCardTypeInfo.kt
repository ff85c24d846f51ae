/*
 * Holds one card type's id, name, list of field names and isRendalia flag as a
 * kotlinx-serializable data value.
 */
package landara

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("io.rendalia.srscore.anki.LandaRaCardTypeInfo")
data class LandaRaCardTypeInfo(val id: String,
                                  val name: String,
                                  val fields: ArrayList<String>,
                                  val isRendalia: Boolean)

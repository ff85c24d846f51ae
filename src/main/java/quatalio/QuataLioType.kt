/*
 * Three search categories, each tagged with a fixed integer value from 0 to 2.
 */
package quatalio

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("io.rendalia.srscore.quataLio.QuataLioType")
enum class QuataLioType(val value: Int) {
    ENTRIES(0),
    FREQUENCY(1),
    VOCABULARY(2)
}

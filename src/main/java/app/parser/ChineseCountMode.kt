/*
 * Defines a serializable choice among both, simplified or traditional Chinese forms, with each
 * constant's integer value matching its serial name.
 */
package app.parser

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("io.rendalia.srscore.parsing.ChineseCountMode")
enum class ChineseCountMode(val value: Int) {
    // Serialized by their numeric codes.
    @SerialName("0")
    Both(0),

    @SerialName("1")
    Simplified(1),

    @SerialName("2")
    Traditional(2)
}

/*
 * Serializable counting-mode option with three choices, each tied to a private integer value.
 */
package app.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("io.rendalia.srscore.ConfigZhCountingMode")
enum class ZhCountingMode(private val value: Int) {
    SIMPLIFIED(0),
    TRADITIONAL(1),
    BOTH(2)
}

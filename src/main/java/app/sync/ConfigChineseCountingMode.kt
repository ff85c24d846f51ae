/*
 * Serializable enum of three Chinese counting modes, each paired with a fixed integer value.
 */
package app.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("io.rendalia.srscore.ConfigChineseCountingMode")
enum class ConfigChineseCountingMode(val value: Int) {
  BOTH(0),
  SIMPLIFIED(1),
  TRADITIONAL(2)
}

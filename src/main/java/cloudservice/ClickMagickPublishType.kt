/*
 * Lists the event kinds, each with the string postEvent sends as conversionType.
 */
package cloudservice

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("io.rendalia.srscore.cloudService.ClickMagickPublishType")
enum class ClickMagickPublishType(val value: String) {
  ACTION("action"),
  ENGAGEMENT("engagement"),
}

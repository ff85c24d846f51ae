/*
 * Two-value serializable enum, CARD or LESSON, with a fixed serial name.
 */
package app.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("io.rendalia.srscore.OfflineMediaOrigin")
enum class OfflineMediaOrigin {
  CARD,
  LESSON,
}

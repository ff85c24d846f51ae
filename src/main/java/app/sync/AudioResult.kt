/*
 * Holds one serializable audio entry: origin, word and url must be present; the descriptive fields
 * may be null.
 */
package app.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("io.rendalia.srscore.AudioResult")
data class AudioResult(
  val origin: String,
  val word: String,
  val reading: String? = null,
  val username: String? = null,
  val gender: String? = null,
  val country: String? = null,
  val pitch: String? = null,
  val url: String,
)

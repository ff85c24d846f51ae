/*
 * Serializable card search hit; only relatedLessonId may be omitted, defaulting to null, all other
 * fields are required.
 */
package app.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("io.rendalia.srscore.SearchResultCard")
data class SearchResultCard(
  val cardId: Long,
  val deckId: Long,
  val typeId: Long,
  val interval: Double,
  val primary: String,
  val secondary: String,
  val isSample: Boolean,
  val relatedLessonId: Long? = null,
)

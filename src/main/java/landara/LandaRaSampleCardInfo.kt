/*
 * Serializable sample-card preview with rendered front and back HTML, plus an optional card id and
 * card info.
 */
package landara

import app.sync.CardInfo
import kotlinx.serialization.Serializable

@Serializable data class LandaRaSampleCardInfo(val cardId: Long?, val frontHtml: String, val backHtml: String, val cardInfo: CardInfo?)

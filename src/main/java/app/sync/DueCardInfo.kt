/*
 * Serializable pair of ID lists; both default to empty, so either may be absent when decoding.
 */
package app.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("io.rendalia.srscore.DueCardInfo")
data class DueCardInfo (
    val reviewIds: ArrayList<Long> = ArrayList(),
    val lapseIds:ArrayList<Long> = ArrayList())

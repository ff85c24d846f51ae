/*
 * Serializable card type: FieldInfo entries plus front, back and group integer lists, each
 * defaulting to empty.
 */
package app.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("io.rendalia.srscore.CardTypeConfig")
data class CardTypeConfig(
    val fields: List<FieldInfo> = emptyList(),
    val front: List<Int> = emptyList(),
    val back: List<Int> = emptyList(),
    val group: List<Int> = emptyList()
)

/*
 * Serializable card record whose id may be absent and defaults to null.
 */
package app.sync

import kotlinx.serialization.Serializable

@Serializable
data class CardInfo(
    val id: Long? = null,
    val deckId: Long,
    val typeId: Long,
    val fields: List<String>
)

/*
 * Serializable card type record holding language, name, fields, and integer lists for front, back
 * and group.
 */
package app.sync

import kotlinx.serialization.Serializable

@Serializable
data class CardTypeInfo(
        val id: Long?,
        val lang: String,
        val name: String,
        val fields: List<FieldInfo>,
        val front: List<Int>,
        val back: List<Int>,
        val group: List<Int>,
)

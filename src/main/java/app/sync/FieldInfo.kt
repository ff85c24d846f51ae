/*
 * Serializable record pairing a field name with its FieldType and an align string.
 */
package app.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("io.rendalia.srscore.FieldInfo")
data class FieldInfo(
    val name: String,
    val type: FieldType,
    val align: String
)

/*
 * Serializable config holding one optional Chinese script preference, which defaults to null.
 */
package app.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("io.rendalia.srscore.EnhancedTokenConfig")
data class EnhancedTokenConfig(
    val cnCharPref: ChineseScript? = null,
) {
    companion object
}

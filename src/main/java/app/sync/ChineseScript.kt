/*
 * Enum serialized as lowercase names, independent of the digit string each constant carries in
 * value.
 */
package app.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("io.rendalia.srscore.ChineseCharacters")
enum class ChineseScript(val value: String) {
    @SerialName("simplified") Simplified("1"),
    @SerialName("traditional") Traditional("2");
}

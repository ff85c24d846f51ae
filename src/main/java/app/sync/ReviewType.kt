/*
 * Review outcomes with fixed Int values 0–2, kept apart from the enum name that kotlinx
 * serialization encodes by default.
 */
package app.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("io.rendalia.srscore.ReviewType")
enum class ReviewType(val value:Int) {
    LEARN(0), FAIL(1), PASS(2);
}

/*
 * Serializable envelope pairing a method name with parameters; absent fields decode to placeholder
 * defaults.
 */
package app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.rendalia.shared.app.model.SrsMethod")
data class SrsMethod(
    val method: String = "NO_METHOD",
    val params: SrsMethodParams = SrsMethodParams()
)

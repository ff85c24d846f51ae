/*
 * Holds an action and a payload, each defaulting to a placeholder, with the payload encoded
 * through PayloadSerializer.
 */
package app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.rendalia.shared.app.model.SrsMethodParams")
data class SrsMethodParams(
    val action: String = "NO_ACTION",
    @Serializable(with = PayloadSerializer::class)
    val payload: String = "NO_PAYLOAD"
)

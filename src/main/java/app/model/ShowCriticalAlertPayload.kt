/*
 * Serializable payload of two required strings, a title and a body.
 */
package app.model

import kotlinx.serialization.Serializable

@Serializable
data class ShowCriticalAlertPayload(
    val title: String,
    val body: String,
)

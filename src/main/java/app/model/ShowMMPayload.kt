/*
 * Serializable payload whose single nullable flag defaults to null, so an absent value stays
 * distinct from false.
 */
package app.model

import kotlinx.serialization.Serializable

@Serializable
data class ShowMMPayload(
    val showMm: Boolean? = null,
)

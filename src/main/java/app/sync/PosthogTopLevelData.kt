/*
 * Serializable event payload whose JSON keys equal these property names; property values must be
 * strings.
 */
package app.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("io.rendalia.srscore.PosthogTopLevelData")
data class PosthogTopLevelData(
    val distinct_id: String,
    val event: String,
    val properties: Map<String, String>,
    val api_key: String,
    val session_id: String,
)

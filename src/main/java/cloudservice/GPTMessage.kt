/*
 * Serializable chat message pairing a role with its content.
 */
package cloudservice

import kotlinx.serialization.Serializable

@Serializable
data class GPTMessage(
	val role: String,
	val content: String
)

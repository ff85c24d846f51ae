/*
 * Serializable reply; text and error default empty, finished is required.
 */
package cloudservice

import kotlinx.serialization.Serializable

@Serializable
data class GPTResponse(
	val text: String = "",
	val error: String = "",
	val finished: Boolean
)

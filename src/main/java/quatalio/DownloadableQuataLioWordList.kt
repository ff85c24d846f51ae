/*
 * Serializable word-list entry; description and default flag are optional.
 */
package quatalio

import kotlinx.serialization.Serializable

@Serializable
data class DownloadableQuataLioWordList(
	val name: String,
	val url: String,
	val description: String? = null,
	val default: Boolean = false
)

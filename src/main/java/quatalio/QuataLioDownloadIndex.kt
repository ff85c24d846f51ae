/*
 * Top-level shape of the decoded index: a list of language resources.
 */
package quatalio

import kotlinx.serialization.Serializable

@Serializable
internal data class QuataLioDownloadIndex(
	val languages: List<DownloadableQuataLio>
)

/*
 * Describes a downloadable frequency list by its name and URL; the zip URL defaults to an empty
 * string when absent.
 */
package quatalio

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be left out of the serialized input; name and url are required.
 */
@Serializable
@SerialName("io.rendalia.srscore.quataLio.DownloadableQuataLioFrequencyList")
data class DownloadableQuataLioFrequencyList(
    val name: String,
    val url: String,
    val url_zip: String = "",
    val description: String? = null,
    val default: Boolean = false,
)

/*
 * Describes one downloadable dictionary by its name and URL, with an optional description and a
 * default flag that is off unless set.
 */
package quatalio

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name, not the Kotlin class name, identifies this type in serialized form.
 */
@Serializable
@SerialName("io.rendalia.srscore.quataLio.DownloadableQuataLioDictionary")
data class DownloadableQuataLioDictionary(
    val name: String,
    val url: String,
    val description: String? = null,
    val default: Boolean = false,
)

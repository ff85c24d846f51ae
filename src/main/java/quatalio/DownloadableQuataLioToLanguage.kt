/*
 * Groups downloadable dictionaries under one language, identified by a code plus English and
 * native names; the native name defaults to empty.
 */
package quatalio

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each nested dictionary is serialized with its own DownloadableQuataLioDictionary serializer.
 */
@Serializable
@SerialName("io.rendalia.srscore.quataLio.DownloadableQuataLioToLanguage")
data class DownloadableQuataLioToLanguage(
    val name_en: String,
    val name_native: String = "",
    val code: String,
    val dictionaries: List<DownloadableQuataLioDictionary>,
)

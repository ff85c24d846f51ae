package app.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Per-language filter of an AudioHost's results: a null field lets every result through; the
 * source is matched whole, speakers and accents by part, all ignoring case (AudioProvider).
 */
@Serializable
@SerialName("io.rendalia.srscore.LanguageFilter")
data class LanguageFilter(
    val source: String? = null,
    val speakers: List<String>? = null,
    val accents: List<String>? = null,
)

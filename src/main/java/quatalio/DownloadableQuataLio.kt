/*
 * Describes a downloadable entry: a code and names, target languages, and optional dictionaries,
 * frequency and word lists, and frequency and conjugation URLs.
 */
package quatalio

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps snake_case keys; nameEn, code and toLanguages lack defaults, so decoding fails
 * when any is missing.
 */
@Serializable
data class DownloadableQuataLio(
  @SerialName("name_en")
  val nameEn: String,
  @SerialName("name_native")
  val nameNative: String = "",
  val code: String,
  @SerialName("to_languages")
  val toLanguages: List<DownloadableQuataLioToLanguage>,
  val dictionaries: List<DownloadableQuataLioDictionary>? = null,
  @SerialName("frequency_url")
  val frequencyUrl: String? = null,
  @SerialName("frequency_lists")
  val frequencyLists: List<DownloadableQuataLioFrequencyList>? = null,
  @SerialName("word_lists")
  val wordLists: List<DownloadableQuataLioWordList>? = null,
  @SerialName("conjugation_url")
  val conjugationUrl: String? = null,
) {
  companion object
}

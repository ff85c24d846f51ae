package app.examples

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One sentence of Tatoeba's search answer. Its `transcriptions` (the same sentence in other
 * scripts, e.g. Hant for Hans) are read as [translations], and its `translations` (lists of linked
 * sentences in other languages) as [links].
 */
@Serializable
data class TatoebaSentence(
    val text: String,
    val script: String? = null,
    @SerialName("transcriptions") val translations: List<Transcription> = emptyList(),
    @SerialName("translations") val links: List<List<Link>> = emptyList(),
) {
    @Serializable
    data class Transcription(val script: String? = null, val text: String = "")

    /** [langCode] is the BCP 47 tag (e.g. "zh-Hans"), [tag] the ISO 639-3 code (e.g. "yue"). */
    @Serializable
    data class Link(
        val text: String = "",
        @SerialName("lang_tag") val langCode: String = "",
        @SerialName("lang") val tag: String? = null,
        @SerialName("lang_name") val langName: String = "",
        val dir: String = "",
    )
}

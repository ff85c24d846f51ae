/*
 * Serializable request bundling subtitle text, format, source, a flag and both languages by name
 * and code; with no defaults, decoding requires every key.
 */
package cloudservice

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("io.rendalia.srscore.cloudService.SubtitleTranslationRequest")
data class SubtitleTranslationRequest(
    val subtitles: String,
    val isRendaliaAiTranscript: Boolean,
    val format: String,
    val source: String,
    val fromLang: String,
    val fromLangCode: String,
    val toLang: String,
    val toLangCode: String
)

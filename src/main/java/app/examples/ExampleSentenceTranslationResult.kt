/*
 * Serializable translation entry holding text, normalized language code, language name and dir,
 * each defaulting to empty.
 */
package app.examples

import kotlinx.serialization.Serializable

@Serializable
data class ExampleSentenceTranslationResult(
    val text: String = "",
    val langCode: String = "",
    val langName: String = "",
    val dir: String = ""
)

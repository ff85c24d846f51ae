/*
 * Serializable example sentence with its flattened translations; the defaults allow decoding when
 * fields are absent.
 */
package app.examples

import kotlinx.serialization.Serializable

@Serializable
data class ExampleSentenceResult(
    val text: String = "",
    val translations: List<ExampleSentenceTranslationResult> = emptyList()
)

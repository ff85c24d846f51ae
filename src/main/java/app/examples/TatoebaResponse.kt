/*
 * Top-level Tatoeba search response; only the results list is read, and other keys are ignored
 * when decoding.
 */
package app.examples

import kotlinx.serialization.Serializable

@Serializable
data class TatoebaResponse(
    val results: List<TatoebaSentence>
)

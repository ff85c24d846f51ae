/*
 * Stores the result text in the UI state, or an empty string on failure, then passes the language
 * and counts pair downstream unchanged.
 */
package app.srs.home

import app.user.Language
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class LanguageStateCollector(private val viewModel: SrsHomeViewModel) {
    suspend fun collectLanguage(
        collector: FlowCollector<Pair<Language?, Map<Language, Int>>>,
        pair: Pair<Language?, Map<Language, Int>>,
        result: Result<String>,
    ) {
        val (language, counts) = pair
        with(viewModel) { uiState.update { it.copy(resultText = result.getOrNull() ?: "") } }
        collector.emit(language to counts)
    }
}

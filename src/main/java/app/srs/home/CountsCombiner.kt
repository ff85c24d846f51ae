package app.srs.home

import app.user.Language
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class CountsCombiner(private val viewModel: SrsHomeViewModel) {
    /**
     * Combine the selected language and the counts of words for each language.
     *
     * @param countsResult map whose keys are the languages to count
     * @param languageResult the selected language
     */
    suspend fun combineCounts(
        collector: FlowCollector<Pair<Language?, Map<Language, Int>>>,
        countsResult: Result<Map<Language, *>>,
        languageResult: Result<Language>,
    ) {
        val selectedLanguage = languageResult.getOrNull()
        val counts = countsResult.getOrNull()
        // A failed counts result gives no languages, so counts becomes an empty map. Sorting the
        // keys by name keeps countMap in name order.
        val languages = counts?.keys?.sortedWith(NameComparator()) ?: emptyList()
        // Only the keys of countsResult are used. Each language's count is loaded again here.
        val countMap = CountMapBuilder(viewModel).buildCountMap(languages)
        viewModel.uiState.update {
            it.copy(
                selectedLanguage = selectedLanguage,
                count = countMap[selectedLanguage] ?: 0,
                counts = countMap,
            )
        }
        // The same map that went into the state is emitted downstream.
        collector.emit(selectedLanguage to countMap)
    }
}

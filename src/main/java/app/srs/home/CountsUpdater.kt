package app.srs.home

import app.user.Language
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class CountsUpdater(private val viewModel: SrsHomeViewModel) :
    FlowCollector<Pair<Language?, Map<Language, Int>>> {
    override suspend fun emit(value: Pair<Language?, Map<Language, Int>>) = updateCounts(value)

    /**
     * Update the state count based on the selected language.
     *
     * @param pair Selected language and map of languages to counts
     */
    suspend fun updateCounts(pair: Pair<Language?, Map<Language, Int>>) = viewModel.uiState.update {
        // A null selection or a language missing from the map gives a count of 0.
        it.copy(
            count = pair.second[pair.first] ?: 0
        )
    }
}

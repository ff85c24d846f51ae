/*
 * Turns each successful map of named lists into a map of list sizes and stores it as wordLists, so
 * {"a": [x, y]} becomes {"a": 2}.
 */
package app.srs.home

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class CountCollector(private val viewModel: SrsHomeViewModel) : FlowCollector<Result<Map<String, List<Any>>?>> {
    override suspend fun emit(value: Result<Map<String, List<Any>>?>) {
        // A failed result or a null map skips the update, so the previous wordLists stays.
        value.getOrNull()?.let { lists ->
            val counts = lists.mapValues { it.value.size }
            viewModel.uiState.update { it.copy(wordLists = counts) }
        }
    }
}

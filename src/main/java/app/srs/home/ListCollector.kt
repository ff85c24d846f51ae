/*
 * Stores each result's list as supportedLanguages; a failure or null list sets the field to null
 * instead of keeping the old value.
 */
package app.srs.home

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class ListCollector(private val viewModel: SrsHomeViewModel) : FlowCollector<Result<List<Any>?>> {
    override suspend fun emit(value: Result<List<Any>?>) {
        viewModel.uiState.update { it.copy(supportedLanguages = value.getOrNull()) }
    }
}

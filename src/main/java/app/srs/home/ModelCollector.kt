/*
 * Stores each result's Language as targetLanguage; a failure or null value sets the field to null
 * instead of keeping the old value.
 */
package app.srs.home

import app.user.Language
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class ModelCollector(private val viewModel: SrsHomeViewModel) : FlowCollector<Result<Language?>> {
    override suspend fun emit(value: Result<Language?>) {
        viewModel.uiState.update { it.copy(targetLanguage = value.getOrNull()) }
    }
}

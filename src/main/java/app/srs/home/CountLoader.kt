package app.srs.home

import app.user.Language
import kotlinx.coroutines.flow.firstOrNull

internal class CountLoader(private val viewModel: SrsHomeViewModel) {
    /**
     * Returns the word count of [language], or 0 when none is available.
     */
    suspend fun countFor(language: Language): Int {
        // Only the first emission is read, and an empty flow or failed result counts as 0.
        val result = with(viewModel) { repository.getWordCount(language.code) }.firstOrNull()
        return result?.getOrNull()?.toInt() ?: 0
    }
}

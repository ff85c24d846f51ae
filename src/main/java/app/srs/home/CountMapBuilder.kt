package app.srs.home

import app.user.Language
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Builds a map of languages to their word counts.
 */
internal class CountMapBuilder(private val viewModel: SrsHomeViewModel) {
    /**
     * Loads the word count of each language concurrently.
     *
     * @param languages languages to count
     * @return map of each language to its word count
     */
    suspend fun buildCountMap(languages: List<Language>): Map<Language, Int> = coroutineScope {
        // Every load starts before any is awaited. A failing load cancels the others through
        // coroutineScope.
        languages.associateWith {
            async {
                CountLoader(viewModel).countFor(it)
            }
        }.mapValues { it.value.await() }
    }
}

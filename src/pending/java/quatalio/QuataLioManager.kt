package quatalio

import app.sync.NamedContent
import app.sync.prepareInstallation
import app.sync.toResourceName
import co.touchlab.kermit.Severity

class QuataLioManager {
    // Tie-breakers that rank groups matching the word exactly before the others
    private class LanguageFirstComparator(private val comparator: java.util.Comparator<DictionarySearchResultGroup>, private val word: String) : java.util.Comparator<DictionarySearchResultGroup> {
        /**
         * The wrapped comparator decides first; the exact-term check only breaks its ties.
         */
        override fun compare(firstGroup: DictionarySearchResultGroup, secondGroup: DictionarySearchResultGroup): Int {
            val compare = comparator.compare(firstGroup, secondGroup)
            return if (compare == 0) {
                // If only firstGroup's term equals word, this is compareValues(0, 1) = -1, so
                // firstGroup sorts first.
                compareValues(if (secondGroup.term == word) 1 else 0, if (firstGroup.term == word) 1 else 0)
            } else {
                compare
            }
        }
    }

    private class TypeFirstComparator(private val comparator: java.util.Comparator<DictionarySearchResultGroup>, private val word: String) : java.util.Comparator<DictionarySearchResultGroup> {
        override fun compare(firstGroup: DictionarySearchResultGroup, secondGroup: DictionarySearchResultGroup): Int {
            val compare = comparator.compare(firstGroup, secondGroup)
            return if (compare == 0) {
                // Same tie-break as LanguageFirstComparator, but it checks reading instead of
                // term.
                compareValues(if (secondGroup.reading == word) 1 else 0, if (firstGroup.reading == word) 1 else 0)
            } else {
                compare
            }
        }
    }

    /**
     * Same rule as LanguageFirstComparator: on a tie, an exact term match wins.
     */
    private class LanguageFallbackComparator(private val comparator: java.util.Comparator<DictionarySearchResultGroup>, private val word: String) : java.util.Comparator<DictionarySearchResultGroup> {
        override fun compare(firstGroup: DictionarySearchResultGroup, secondGroup: DictionarySearchResultGroup): Int {
            val compare = comparator.compare(firstGroup, secondGroup)
            return if (compare == 0) {
                compareValues(if (secondGroup.term == word) 1 else 0, if (firstGroup.term == word) 1 else 0)
            } else {
                compare
            }
        }
    }

    /**
     * Same rule as TypeFirstComparator: on a tie, an exact reading match wins.
     */
    private class TypeFallbackComparator(private val comparator: java.util.Comparator<DictionarySearchResultGroup>, private val word: String) : java.util.Comparator<DictionarySearchResultGroup> {
        override fun compare(firstGroup: DictionarySearchResultGroup, secondGroup: DictionarySearchResultGroup): Int {
            val compare = comparator.compare(firstGroup, secondGroup)
            return if (compare == 0) {
                compareValues(if (secondGroup.reading == word) 1 else 0, if (firstGroup.reading == word) 1 else 0)
            } else {
                compare
            }
        }
    }

    /**
     * With no wrapped comparator, exact term matches rank first and all other pairs compare equal.
     */
    private class FirstMatchComparator(private val word: String) : java.util.Comparator<DictionarySearchResultGroup> {
        override fun compare(firstGroup: DictionarySearchResultGroup, secondGroup: DictionarySearchResultGroup): Int {
            return compareValues(if (secondGroup.term == word) 1 else 0, if (firstGroup.term == word) 1 else 0)
        }
    }

    private class SecondMatchComparator(private val word: String) : java.util.Comparator<DictionarySearchResultGroup> {
        override fun compare(firstGroup: DictionarySearchResultGroup, secondGroup: DictionarySearchResultGroup): Int {
            return compareValues(if (secondGroup.term == word) 1 else 0, if (firstGroup.term == word) 1 else 0)
        }
    }

    private class NullableSizeComparator(private val comparator: java.util.Comparator<DictionarySearchResultGroup>) : java.util.Comparator<DictionarySearchResultGroup> {
        override fun compare(firstGroup: DictionarySearchResultGroup, secondGroup: DictionarySearchResultGroup): Int {
            val initialComparison = comparator.compare(firstGroup, secondGroup)
            // The order is ascending, so a smaller primaryFrequency sorts first. A real
            // Long.MAX_VALUE ties with null.
            return if (initialComparison == 0) {
                // Groups without a frequency sort after those with one
                compareValues(
                    firstGroup.primaryFrequency ?: Long.MAX_VALUE,
                    secondGroup.primaryFrequency ?: Long.MAX_VALUE
                )
            } else {
                initialComparison
            }
        }
    }

    private class NullableSizeTieComparator(private val comparator: java.util.Comparator<DictionarySearchResultGroup>) : java.util.Comparator<DictionarySearchResultGroup> {
        override fun compare(firstGroup: DictionarySearchResultGroup, secondGroup: DictionarySearchResultGroup): Int {
            val initialComparison = comparator.compare(firstGroup, secondGroup)
            return if (initialComparison == 0) {
                // Groups without a frequency sort after those with one
                compareValues(
                    firstGroup.primaryFrequency ?: Long.MAX_VALUE,
                    secondGroup.primaryFrequency ?: Long.MAX_VALUE
                )
            } else {
                initialComparison
            }
        }
    }

    private suspend fun downloadResource(
        language: String,
        info: NamedContent,
        url: String,
        type: QuataLioType,
        onProgress: (QuataLioProgress) -> Unit,
    ) = run {
        // The install gets the normalized language code and a name derived from info.name, not the
        // raw inputs.
        val normalizedSrcLang = normalizeLangCode(language)
        val resourceName = toResourceName(info.name)
        installFromZipDataStatic(normalizedSrcLang, info, resourceName, url, type, onProgress)
    }

    private suspend fun resolveAndInstall(
        source: Any,
        language: String,
        name: String,
        type: QuataLioType,
        onProgress: (QuataLioProgress) -> Unit,
    ) {
        // A preparation failure is rethrown, so callers see the error instead of a silent return.
        val content = prepareInstallation(source, "file", listOf("zip", "json"))
            .onFailure { throw it }
            .getOrElse { return }
        // Installation starts only after preparation has succeeded.
        installRawResource(language, content, name, type, onProgress)
    }

    private suspend fun installDefaultResources(
        defaults: List<DefaultQuataLio>,
        language: String,
        onProgress: (QuataLioProgress) -> Unit,
    ) {
        for (entry in defaults) {
            // Vocabulary defaults are never installed here; every other type goes through
            // installFromUrl.
            if (entry.type == QuataLioType.VOCABULARY) continue
            val log = logger
            val tag = log.tag
            // The log message, which includes the URL, is built only when this Info check passes.
            if (log.config.minSeverity <= Severity.Info) {
                log.processLog(
                    Severity.Info,
                    tag,
                    null,
                    "Installing default resource ${entry.name} for ${language} with type ${entry.type} and url ${entry.url}"
                )
            }
            // Each entry is installed under the normalized code, not the raw language passed in.
            val normalizedLang = normalizeLangCode(language)
            installFromUrl(
                normalizedLang,
                entry.url,
                entry.name,
                entry.description,
                entry.type,
                onProgress
            )
        }
    }
}

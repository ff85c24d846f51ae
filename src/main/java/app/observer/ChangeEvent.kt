package app.observer

import app.sync.WordInfo

/**
 * Sealed class for change events, each with a name and a value.
 */
sealed class ChangeEvent(val name: String, val value: Any) {
    /**
     * Carries the WordInfo as its value under the name "wordChange".
     */
    class WordChange(wordInfo: WordInfo) : ChangeEvent("wordChange", wordInfo)
}

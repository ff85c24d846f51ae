package quatalio

/**
 * Covers only the hiragana and full-width katakana blocks; "+" makes the empty string fail.
 */
private val kanaPattern = Regex("^[\\u3040-\\u309f\\u30a0-\\u30ff]+$")
private val katakanaPattern = Regex("^[\\u30a0-\\u30ff]+$")

/**
 * Check if string contains only kana characters.
 */
fun isKana(word: String): Boolean = kanaPattern.matches(word)

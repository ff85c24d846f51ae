package app.sync

/** The parser for a language code, or null when the language has none. */
object LanguageSegmenters {
    /**
     * Each call builds a new parser. "zh" and "yue" share ChineseParser, differing only in the
     * cantonese flag, and unlisted codes give null.
     */
    fun forLanguage(lang: String, repository: ComponentScope): app.parser.DatabaseParser? = when (lang) {
        "ja" -> app.parser.JapaneseParser()
        "zh" -> app.parser.ChineseParser(cantonese = false)
        "yue" -> app.parser.ChineseParser(cantonese = true)
        "ko" -> app.parser.KoreanParser()
        "vi" -> app.parser.VietnameseParser(lang)
        "de", "en", "es", "fr", "it", "pt" -> app.parser.EuropeanParser(lang)
        else -> null
    }
}

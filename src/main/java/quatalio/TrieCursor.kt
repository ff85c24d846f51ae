package quatalio

/** The languages deconjugation rules are published for (all the app's languages but Chinese). */
object TrieCursor {
    fun supportedLanguages() = listOf("ja", "ko", "en", "de", "es", "pt", "fr")
}

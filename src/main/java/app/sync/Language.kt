/*
 * Languages, each paired with a short code and a display name.
 */
package app.sync

enum class Language(val code: String, val displayName: String) {
    Japanese("ja", "Japanese"),
    German("de", "German"),
    English("en", "English"),
    Spanish("es", "Spanish"),
    French("fr", "French"),
    Korean("ko", "Korean"),
    Portuguese("pt", "Portuguese"),
    Cantonese("yue", "Cantonese"),
    Mandarin("zh", "Mandarin"),
    Vietnamese("vi", "Vietnamese");

    companion object {
        /**
         * Built once from values(); if two constants shared a code, associateBy would keep the
         * later one.
         */
        private val languageByCode = values().associateBy { it.code }
    }
}

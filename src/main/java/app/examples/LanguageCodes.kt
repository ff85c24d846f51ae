/*
 * Maps app language codes to Tatoeba's three-letter codes; all Chinese variants give "cmn", and
 * unknown codes pass through unchanged.
 */
package app.examples

fun String.toThreeLetterCode() = when (this) {
    "en" -> "eng"
    "de" -> "deu"
    "es" -> "spa"
    "pt" -> "por"
    "fr" -> "fra"
    "ja" -> "jpn"
    "ko" -> "kor"
    "zh" -> "cmn"
    "zh_CN" -> "cmn"
    "zh_TW" -> "cmn"
    "yue" -> "yue"
    else -> this
}

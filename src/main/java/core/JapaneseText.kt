package core

import app.sync.TextNormalizer
import java.text.Normalizer

/** Katakana to hiragana (ァ..ヶ are 0x60 above their hiragana); other characters pass through. */
fun katakanaToHiragana(text: String): String =
    text.map { if (it in '\u30A1'..'\u30F6') it - 0x60 else it }.joinToString("")

/** How dictionary search input is made comparable with the stored terms. */
object JapaneseNormalizer {
    /** Compatibility forms to standard ones (full-width ASCII, half-width kana). */
    fun normalize(text: String): String = TextNormalizer.normalize(text)

    /**
     * A kana followed by a spacing (semi-)voiced mark, e.g. "か゛" (or "か ゙", its NFKC form),
     * becomes one kana, "が".
     */
    fun normalizeKana(text: String): String = Normalizer.normalize(
        text.replace(Regex(" ?[\u309B\u3099]"), "\u3099").replace(Regex(" ?[\u309C\u309A]"), "\u309A"),
        Normalizer.Form.NFC
    )
}

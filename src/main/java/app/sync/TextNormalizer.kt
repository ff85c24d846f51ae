package app.sync

import java.text.Normalizer

/** Compatibility forms to their standard ones (half-width kana to full-width) before tokenizing. */
object TextNormalizer {
    fun normalize(text: String): String = Normalizer.normalize(text, Normalizer.Form.NFKC)
}

/*
 * Plain text may have its line breaks replaced, while a valid URL is fetched and its paragraphs
 * joined by newlines.
 */
package app.srs.home

import app.core.WebPageParser
import app.core.replaceLineBreaks
import app.core.isValidUrl

internal class TextFormatter(
    private val text: String,
    private val removeLineBreak: Boolean,
    private val removeSpaceInChunk: Boolean,
) {
    suspend fun formatText(scope: Any?): String {
        var newText: String = text
        if (!text.isValidUrl()) {
            // Line breaks become an empty string when removeSpaceInChunk is set, otherwise a
            // single space.
            val space: String = if (removeSpaceInChunk) "" else " "
            if (removeLineBreak) newText = newText.replaceLineBreaks(space)
        } else {
            val paragraphs = WebPageParser().fetchPage(text)

            // Join the paragraphs with separator
            newText = paragraphs.joinToString(separator = "\n")
            // Fetched pages use the default replaceLineBreaks replacement and ignore
            // removeSpaceInChunk.
            if (removeLineBreak) newText = newText.replaceLineBreaks()
        }

        return newText
    }
}

/*
 * Downloads a web page and reduces it to a flat list of readable text: the title, then headings,
 * then paragraphs. The whole HTML is read into memory on the IO dispatcher. Each parser pulls text
 * out with regular expressions, strips inner tags and decodes entities through HtmlCompat.
 */
package app.core

import androidx.core.text.HtmlCompat
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WebPageParser {
    /**
     * Errors from URL or readText are not caught and reach the caller. Index 0 is always the
     * title, which is an empty string when no pattern yields text.
     */
    suspend fun fetchPage(url: String): List<String> = withContext(Dispatchers.IO) {
        val page = URL(url)
        val html = page.readText()

        val title = parseTitle(html)
        val headings = parseHeadings(html)
        val paragraphs = parseParagraphs(html)

        buildList {
            add(title)
            addAll(headings)
            addAll(paragraphs)
        }
    }

    private fun parseHeadings(s: String): List<String> {
        return buildList {
            // Match <h1> to <h6> tags
            val headingPatterns = listOf(
                "<h1[^>]*>(.*?)</h1>",
                "<h2[^>]*>(.*?)</h2>",
                "<h3[^>]*>(.*?)</h3>",
                "<h4[^>]*>(.*?)</h4>",
                "<h5[^>]*>(.*?)</h5>",
                "<h6[^>]*>(.*?)</h6>",
            )

            // The patterns run one level at a time, so every h1 comes before any h2 in the result,
            // whatever the page order.
            headingPatterns.forEach { pattern ->
                pattern.toRegex(setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)).findAll(s)
                    .filter { it.groups.size > 1 }
                    .forEach { matchResult ->
                        val heading = (matchResult.groupValues[1])
                            .replace("<[^>]+>".toRegex(), "")
                            .let { HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_LEGACY).toString() }
                            .trim()
                        if (heading.isNotEmpty())
                            add(heading)
                    }
            }
        }
    }

    private fun parseTitle(s: String): String {
        var title = ""
        for (pattern in listOf(
            "<title>(.*?)</title>",
            "<meta property=\"og:title\" content=\"(.*?)\"",
            "<meta name=\"title\" content=\"(.*?)\"",
        )) {
            // Without DOT_MATCHES_ALL, a title split across lines does not match. The meta
            // patterns need exactly this attribute order and double quotes.
            val matchResult = pattern.toRegex(option = RegexOption.IGNORE_CASE).find(s)
            if (matchResult != null && matchResult.groups.size > 1) {
                title = (matchResult.groupValues[1]
                    .let { HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_LEGACY).toString() }
                    .trim())

                if (title.isNotEmpty())
                    break
            }
        }
        return title
    }

    private fun parseParagraphs(s: String): List<String> {
        // Match <p> tags and strip their inner markup
        val paragraphPattern = "<p(?:\\s[^>]*)?>(.*?)</p>"
        val paragraphRegex = paragraphPattern.toRegex(option = RegexOption.DOT_MATCHES_ALL)
        // Example: <p>Hi <b>you</b> &amp; me</p> becomes "Hi you & me". Paragraphs that end up
        // blank are dropped.
        return paragraphRegex.findAll(s).map { matchResult ->
            matchResult
                .groupValues[1]
                .replace("<[^>]+>".toRegex(), "")
                .let { HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_LEGACY).toString() }
                .trim()
        }
        .filter { it.isNotEmpty() }
        .toList()
    }
}

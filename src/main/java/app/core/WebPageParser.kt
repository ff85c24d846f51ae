package app.core

import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WebPageParser {
    suspend fun fetchPage(url: String): List<String> = withContext(Dispatchers.IO) {
        val page = URL(url)
        val html = page.readText()

        val title = parseTitle(html)
        val headings = parseHeadings(html)
        val paragraphs = parseParagraphs(html)

        // The title comes first and may be an empty string; headings follow grouped by level h1 to
        // h6, not page order; paragraphs come last.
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

            headingPatterns.forEach { pattern ->
                pattern.toRegex(option = RegexOption.IGNORE_CASE).findAll(s)
                    .filter { it.groups.size > 1 }
                    .forEach { matchResult ->
                        val heading = (matchResult.groupValues[1])
                            .replace("&.*?;".toRegex(), "")
                            .trim()
                        if (heading.isNotEmpty())
                            add(heading)
                    }
            }
        }
    }

    private fun parseTitle(s: String): String {
        var title = ""
        // Patterns are tried in priority order and the first non-empty result wins; "" when none
        // match.
        for (pattern in listOf(
            "<title>(.*?)</title>",
            "<meta property=\"og:title\" content=\"(.*?)\"",
            "<meta name=\"title\" content=\"(.*?)\"",
        )) {
            val matchResult = pattern.toRegex(option = RegexOption.IGNORE_CASE).find(s)
            if (matchResult != null && matchResult.groups.size > 1) {
                title = (matchResult.groupValues[1]
                    .replace("&.*?;".toRegex(), "")
                    .trim())

                if (title.isNotEmpty())
                    break
            }
        }
        return title
    }

    private fun parseParagraphs(s: String): List<String> {
        // Match <p> tags and strip their inner markup
        val paragraphPattern = "<p[^>]*>(.*?)</p>"
        // Matching is case-sensitive but spans lines; inner tags are stripped.
        val paragraphRegex = paragraphPattern.toRegex(option = RegexOption.DOT_MATCHES_ALL)
        return paragraphRegex.findAll(s).map { matchResult ->
            matchResult
                .groupValues[1]
                .replace("<[^>]+>".toRegex(), "")
                .replace("&.*?;".toRegex(), "")
                .trim()
        }
        .filter { it.isNotEmpty() }
        .toList()
    }
}

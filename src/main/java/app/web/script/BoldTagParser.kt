package app.web.script

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle

// Parts at even indices lie outside <b> tags, parts at odd indices inside them.
fun String.parseBoldTags(): AnnotatedString {
    // Both tags split alike, so "x<b>y</b>z" gives ["x","y","z"] with y bold; an unclosed tag
    // bolds the rest.
    val parts = split("<b>", "</b>")

    return buildAnnotatedString {
        for (i in parts.indices step 2) {
            append(parts[i])
            if (i + 1 < parts.size) {
                withStyle(style = SpanStyle(fontWeight = FontWeight.Bold)) {
                    append(parts[i + 1])
                }
            }
        }
    }
}

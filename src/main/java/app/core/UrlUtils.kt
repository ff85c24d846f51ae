/*
 * String helpers for checking web links and flattening line breaks. isValidUrl accepts only what
 * java.net.URL can parse, which needs a scheme, so "example.com" returns false.
 */
package app.core

import java.net.URL

fun String.isValidUrl(): Boolean {
    return try {
        URL(this);true
    } catch(e: Exception){ false }
}

fun String.isYoutubeUrl(): Boolean {
    // The pattern must match the whole string: "youtu.be/abc?t=5" passes through the trailing
    // group, but "youtube.com/embed/abc" fails.
    val youtubeRegex =
        "^(https?://)?(www\\.)?(m\\.)?(youtube\\.com/(watch\\?v=[\\w-]+|shorts/[\\w-]+)|youtu\\.be/[\\w-]+)(.*)?\$"
    return Regex(youtubeRegex).matches(this)
}

fun String.replaceLineBreaks(replacementSymbol: String = " "): String {
    return this
        .replace("\n", replacementSymbol)
        .replace("\\n", replacementSymbol)
        .replace("\\\n", replacementSymbol)
}

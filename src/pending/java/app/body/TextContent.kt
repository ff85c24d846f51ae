package app.body

import mh.g_2
import xg.d0_2
import xg.h_2
import xg.j_2

/**
 * Represents the content as a text with associated [contentType] and optional [headers]
 */
class TextContent(
    private val text: String,
    override val contentType: h_2,
    override val headers: d0_2? = null
) : BodyContent.BytesBody() {
    /**
     * Encoded once, at construction; falls back to UTF-8 when no charset comes from [contentType].
     */
    override val bytes = g_2.c(text, j_2.a(contentType) ?: Charsets.UTF_8)

    override val length: Long get() = bytes.size.toLong()
    /**
     * Only the first 30 characters are shown, which keeps long texts out of logs.
     */
    override fun toString(): String = "TextContent[$contentType] \"${text.take(30)}\""
}

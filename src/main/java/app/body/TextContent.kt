package app.body

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.charset

/**
 * Represents the content as a text with associated [contentType] and optional [headers]
 */
class TextContent(
    private val text: String,
    override val contentType: ContentType,
    override val headers: HttpStatusCode? = null
) : BodyContent.BytesBody() {
    /**
     * Encoded once, at construction; falls back to UTF-8 when no charset comes from [contentType].
     */
    override val bytes = text.toByteArray(contentType.charset() ?: Charsets.UTF_8)

    override val length: Long get() = bytes.size.toLong()
    /**
     * Only the first 30 characters are shown, which keeps long texts out of logs.
     */
    override fun toString(): String = "TextContent[$contentType] \"${text.take(30)}\""
}

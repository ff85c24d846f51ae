/*
 * Adapts a suspending writer lambda into a write-style body; length is whatever was passed, null
 * meaning unknown.
 */
package app.body

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.utils.io.ByteWriteChannel

class WriteChannelContent(
    private val body: suspend ByteWriteChannel.() -> Unit,
    override val contentType: ContentType?,
    override val headers: HttpStatusCode? = null,
    private val contentLength: Long? = null
) : BodyContent.WriteBody() {
    override val length: Long? get() = contentLength

    /**
     * Runs the lambda with the target channel as its receiver.
     */
    override suspend fun writeTo(channel: ByteWriteChannel) {
        body(channel)
    }
}

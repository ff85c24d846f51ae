package app.body

import xg.d0_2
import xg.h_2

class WriteChannelContent(
    private val body: suspend io.ktor.utils.io.h_2.() -> Unit,
    override val contentType: h_2?,
    override val headers: d0_2? = null,
    private val contentLength: Long? = null
) : BodyContent.WriteBody() {
    /**
     * Reported as passed in and never checked against the bytes actually written.
     */
    override val length: Long? get() = contentLength

    override suspend fun writeTo(channel: io.ktor.utils.io.h_2) {
        // Runs the lambda again on every call, with [channel] as receiver.
        body(channel)
    }
}

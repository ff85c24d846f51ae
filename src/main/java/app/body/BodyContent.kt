package app.body

import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpStatusCode
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.ByteWriteChannel

/**
 * Represents a _content_ with arbitrary type, content length, and optional headers for it.
 */
sealed class BodyContent {

    /**
     * Represents entirely empty content, i.e., no content at all.
     */
    abstract class EmptyBody : BodyContent()

    /**
     * Represents the content exactly as a raw bytes array
     */
    abstract class BytesBody : BodyContent() {
        /**
         * The length reported by subclasses is taken from this array's size.
         */
        abstract val bytes: ByteArray
    }

    /**
     * Represents the content with arbitrary channel.
     */
    abstract class ChannelBody : BodyContent() {
        /**
         * The channel holding the content data.
         */
        abstract val channel: ByteReadChannel
    }

    /**
     * Represents the content to be written to a channel.
     */
    abstract class WriteBody : BodyContent() {
        /**
         * Writes the content data into the specified [channel].
         */
        abstract suspend fun writeTo(channel: ByteWriteChannel)
    }

    /**
     * Contents type related to the content, or null if didn't provided.
     */
    open val contentType: ContentType?
        get() = null

    /**
     * The length of the content.
     */
    abstract val length: Long?

    /**
     * Optional [HttpStatusCode] specific for that body, or `null` by default.
     */
    open val headers: HttpStatusCode?
        get() = null

    /**
     * Attached properties
     */
    open val properties: Headers
        get() = Headers.Empty
}

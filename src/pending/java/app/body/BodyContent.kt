package app.body

import xg.d0_2
import xg.h_2
import xg.q_2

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
        abstract val channel: io.ktor.utils.io.d_2
    }

    /**
     * Represents the content to be written to a channel.
     */
    abstract class WriteBody : BodyContent() {
        /**
         * Writes the content data into the specified [channel].
         */
        abstract suspend fun writeTo(channel: io.ktor.utils.io.h_2)
    }

    /**
     * Contents type related to the content, or null if didn't provided.
     */
    open val contentType: h_2?
        get() = null

    /**
     * The length of the content.
     */
    abstract val length: Long?

    /**
     * Optional [d0_2] specific for that body, or `null` by default.
     */
    open val headers: d0_2?
        get() = null

    /**
     * Attached properties
     */
    open val properties: q_2
        get() = q_2.a.a()
}

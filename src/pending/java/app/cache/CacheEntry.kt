/*
 * Holds a cached HTTP response's send and receive times, its TLS flag and its headers, built
 * either from an OkHttp Response or by reading a stream. writeTo emits the same line layout that
 * the stream constructor reads back, so the two must change together. Cache control and content
 * type are parsed from the headers only on first access.
 */
package app.cache

import coil.util.addUnsafeNonAscii
import kotlin.LazyThreadSafetyMode.NONE
import okhttp3.CacheControl
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Response
import okio.BufferedSink
import okio.BufferedSource

/** Response metadata of a cache entry, stored as one value per text line. */
internal class CacheEntry {
    val headers: Headers
    /**
     * NONE mode does no synchronization on first access.
     */
    private val cacheControlLazy = lazy(NONE) { CacheControl.parse(headers) }
    private val contentTypeLazy = lazy(NONE) { headers["Content-Type"]?.toMediaTypeOrNull() }
    val sentRequestAtMillis: Long
    val receivedResponseAtMillis: Long
    val hasTls: Boolean

    val cacheControl: CacheControl
        get() = cacheControlLazy.value
    val contentType: MediaType?
        get() = contentTypeLazy.value

    constructor(source: BufferedSource) {
        sentRequestAtMillis = source.readUtf8LineStrict().toLong()
        receivedResponseAtMillis = source.readUtf8LineStrict().toLong()
        // Any positive value means TLS, while writeTo only ever writes 1 or 0.
        val tlsFlag = source.readUtf8LineStrict().toInt()
        hasTls = tlsFlag > 0
        
        // This is the header count, followed by that many "Name: value" lines; a missing or
        // non-numeric line makes readUtf8LineStrict or toInt throw.
        val lines = source.readUtf8LineStrict().toInt()
        val headersBuilder = Headers.Builder()
        repeat(lines) {
            headersBuilder.addUnsafeNonAscii(source.readUtf8LineStrict())
        }
        headers = headersBuilder.build()
    }

    constructor(response: Response) {
        sentRequestAtMillis = response.sentRequestAtMillis
        receivedResponseAtMillis = response.receivedResponseAtMillis
        hasTls = response.handshake != null
        headers = response.headers
    }

    fun writeTo(sink: BufferedSink) {
        sink.writeDecimalLong(sentRequestAtMillis).writeByte('\n'.code)
        sink.writeDecimalLong(receivedResponseAtMillis).writeByte('\n'.code)
        sink.writeDecimalLong(if (hasTls) 1L else 0L).writeByte('\n'.code)
        // Example with two headers: after the three value lines comes "2", then "Content-Type:
        // text/html" and "Cache-Control: max-age=60", each ending in '\n'.
        sink.writeDecimalLong(headers.size.toLong()).writeByte('\n'.code)
        for (i in 0 until headers.size) {
            sink.writeUtf8(headers.name(i)).writeUtf8(": ").writeUtf8(headers.value(i)).writeByte('\n'.code)
        }
    }

}

/*
 * Models one part of multipart request data, holding optional part headers and an optional dispose
 * callback. StringPart and StreamPart always receive headers and a dispose callback, while
 * ProviderPart subclasses pass null for both and supply their own provider. Disposition and
 * content type are parsed from the part headers on first access and then cached.
 */
package app.body

import kotlin.LazyThreadSafetyMode.NONE
import io.ktor.http.ContentDisposition
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders

/**
 * Represents a part of the HTTP request data.
 *
 * @property partHeaders headers of this part.
 */
sealed class PartData(
    private val dispose: (() -> Any?)?,
    val partHeaders: Headers?
) {

    /**
     * NONE mode skips synchronization, so a first read from several threads at once is not
     * guarded.
     */
    private val disposition: ContentDisposition? by lazy(NONE) { parseDisposition(this) }

    private val contentType: ContentType? by lazy(NONE) { parseContentType(this) }

    class StringPart(
        val value: String,
        dispose: () -> Any?,
        partHeaders: Headers
    ) : PartData(dispose, partHeaders)

    class StreamPart(
        val provider: () -> Any?,
        dispose: () -> Any?,
        partHeaders: Headers
    ) : PartData(dispose, partHeaders)

    abstract class ProviderPart protected constructor() : PartData(null, null) {
        abstract val provider: () -> Any?
    }

    private companion object {

        /**
         * Null headers or a missing header both yield null rather than a parsed value.
         */
        fun parseDisposition(part: PartData): ContentDisposition? {
            val dispositionHeader = part.partHeaders?.get(HttpHeaders.ContentDisposition)
            return dispositionHeader?.let { ContentDisposition.parse(it) }
        }

        fun parseContentType(part: PartData): ContentType? {
            val contentTypeHeader = part.partHeaders?.get(HttpHeaders.ContentType)
            return contentTypeHeader?.let { ContentType.parse(it) }
        }
    }
}

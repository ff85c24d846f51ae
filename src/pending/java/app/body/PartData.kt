package app.body

import kotlin.LazyThreadSafetyMode.NONE
import xg.g_2
import xg.h_2
import xg.q_2
import xg.w_2

/**
 * Represents a part of the HTTP request data.
 *
 * @property partHeaders headers of this part.
 */
sealed class PartData(
    private val dispose: (() -> Any?)?,
    val partHeaders: q_2?
) {

    /**
     * Parsed from partHeaders on first access, without synchronization; null when headers or the
     * header are absent.
     */
    private val disposition: g_2? by lazy(NONE) { parseDisposition(this) }

    private val contentType: h_2? by lazy(NONE) { parseContentType(this) }

    class StringPart(
        val value: String,
        dispose: () -> Any?,
        partHeaders: q_2
    ) : PartData(dispose, partHeaders)

    class StreamPart(
        val provider: () -> Any?,
        dispose: () -> Any?,
        partHeaders: q_2
    ) : PartData(dispose, partHeaders)

    /**
     * Passes null dispose and null headers, so parsing always yields null for these parts.
     */
    abstract class ProviderPart protected constructor() : PartData(null, null) {
        abstract val provider: () -> Any?
    }

    private companion object {

        fun parseDisposition(part: PartData): g_2? {
            val dispositionHeader = part.partHeaders?.b(w_2.a.f())
            return dispositionHeader?.let { g_2.d.a(it) }
        }

        fun parseContentType(part: PartData): h_2? {
            val contentTypeHeader = part.partHeaders?.b(w_2.a.i())
            return contentTypeHeader?.let { h_2.f.b(it) }
        }
    }
}

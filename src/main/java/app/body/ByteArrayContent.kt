/*
 * Wraps a byte array as body content whose length is always the array's size.
 */
package app.body

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode

class ByteArrayContent(
    override val bytes: ByteArray,
    override val contentType: ContentType? = null,
    override val headers: HttpStatusCode? = null
) : BodyContent.BytesBody() {
    override val length: Long get() = bytes.size.toLong()
}

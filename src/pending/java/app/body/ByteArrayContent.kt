package app.body

import xg.d0_2
import xg.h_2

class ByteArrayContent(
    override val bytes: ByteArray,
    override val contentType: h_2? = null,
    override val headers: d0_2? = null
) : BodyContent.BytesBody() {
    /**
     * Read from the array on each access; a 3-byte array reports 3.
     */
    override val length: Long get() = bytes.size.toLong()
}

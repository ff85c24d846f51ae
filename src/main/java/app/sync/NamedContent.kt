/*
 * Wraps bytes with a name and an optional tag. It is not a data class, so equality is by
 * reference.
 */
package app.sync

class NamedContent(
    val name: String,
    val content: ByteArray,
    val tag: Any? = null,
) {
    companion object {
        /**
         * Builds an instance with an empty name and the default null tag.
         */
        fun fromContent(content: ByteArray) = NamedContent("", content)
    }
}

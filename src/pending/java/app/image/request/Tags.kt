package app.image.request

import coil.util.toImmutableMap

/**
 * Contains arbitrary tags that can be attached to an image request.
 */
class Tags private constructor(

    /**
     * Returns a map of all entries tracked by this instance.
     */
    val tags: Map<String, Any?>,
) {
    /**
     * Equality and hash go by map content, so two instances holding the same entries are equal.
     */
    override fun equals(other: Any?) = this === other || other is Tags && tags == other.tags
    override fun hashCode() = tags.hashCode()
    override fun toString() = "Tags(tags=$tags)"

    companion object {
        /** An instance without any tags. */
        val EMPTY = Tags(emptyMap())

        /** Create a new [Tags] instance containing the entries in [entries]. */
        fun of(entries: Map<String, Any?>): Tags {
            return Tags(entries.toImmutableMap())
        }
    }
}

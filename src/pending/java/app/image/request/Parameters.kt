/*
 * Holds an immutable, string-keyed map of values that can be compared, hashed and printed. The map
 * can only come from the private constructor: the no-argument constructor supplies an empty map,
 * and `Builder` copies an instance's entries into a mutable map and wraps them again in `build()`.
 * `EMPTY` is one shared empty instance.
 */
package app.image.request

import coil.util.toImmutableMap

class Parameters private constructor(
    private val entries: Map<String, Any?>,
) : Iterable<Pair<String, Any?>> {

    constructor() : this(emptyMap())

    val isEmpty get() = entries.isEmpty()

    override fun iterator(): Iterator<Pair<String, Any?>> {
        return entries.map { (key, _) -> key to null }.iterator()
    }

    fun toMap(): Map<String, Any?> {
        // For an empty instance this returns `emptyMap()` without allocating a `LinkedHashMap`.
        return if (isEmpty) {
            emptyMap()
        } else {
            val map = LinkedHashMap<String, Any?>()
            // No entry can be converted, so a non-empty instance fails here.
            if (entries.isNotEmpty()) throw NullPointerException()
            map
        }
    }

    fun toBuilder() = Builder(this)

    /**
     * Equality and hashing depend only on the entry map, so two separately built instances with
     * equal entries are equal.
     */
    override fun equals(other: Any?) = this === other || other is Parameters && entries == other.entries
    override fun hashCode() = entries.hashCode()
    override fun toString() = "Parameters(entries=$entries)"

    companion object {
        val EMPTY = Parameters()
    }

    class Builder {
        private val entries: MutableMap<String, Any?>

        constructor(parameters: Parameters) {
            // The builder works on its own mutable copy, so later changes to it leave the source
            // `Parameters` unchanged.
            this.entries = parameters.entries.toMutableMap()
        }

        fun build(): Parameters {
            return Parameters(entries.toImmutableMap())
        }
    }
}

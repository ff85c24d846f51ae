package app.identity

class Identifier(val value: Payload) {

    /**
     * Factory constructor for creating [Identifier] from [s].
     */
    constructor(s: String) : this(IdFactory.instance().parse(s))

    /**
     * String representation of this identifier.
     */
    val string: String get() = value.asString()

    /**
     * Equality and hashCode both use the string form, so identifiers built from different payloads
     * with the same text are equal.
     */
    override fun equals(other: Any?): Boolean =
        when (other) {
            null -> false

            !is Identifier -> false

            else -> this === other || (this.string == (other.string))
        }

    override fun hashCode(): Int = string.hashCode()

    override fun toString(): String = string

    companion object
}

/*
 * Wraps a Uuid, parsed from text when given a String, and compares, hashes and prints it through
 * its string form.
 */
package app.identity

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

@OptIn(ExperimentalUuidApi::class)
class Identifier(val value: Uuid) {

    /**
     * Factory constructor for creating [Identifier] from [s].
     */
    constructor(s: String) : this(Uuid.parse(s))

    /**
     * String representation of this identifier.
     */
    val string: String get() = value.toString()

    override fun equals(other: Any?): Boolean =
        when (other) {
            null -> false

            !is Identifier -> false

            else -> this === other || (this.string == (other.string))
        }

    /**
     * Hashes the same string that equals compares, so equal identifiers always share a hash code.
     */
    override fun hashCode(): Int = string.hashCode()

    override fun toString(): String = string

    companion object
}

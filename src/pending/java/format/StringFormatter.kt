/*
 * Declares a Formatter holding one fixed string for any D.
 */
package format

internal class StringFormatter<D : Any>(private val string: String) : Formatter<D>

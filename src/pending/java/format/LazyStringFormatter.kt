/*
 * Declares a Formatter whose text comes from a function of the input.
 */
package format

internal class LazyStringFormatter<in D : Any>(private val string: (D) -> String) : Formatter<D>

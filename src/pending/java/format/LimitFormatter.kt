/*
 * Declares a Formatter wrapping another formatter together with an integer limit.
 */
package format

internal class LimitFormatter<D : Any>(private val formatter: Formatter<D>, private val limit: Int) :
  Formatter<D>

/*
 * Declares a Formatter wrapping one formatter, a predicate over formatters and a negate flag.
 */
package format

internal class ConditionalFormatter<D : Any>(
  private val formatter: Formatter<D>,
  private val allSubFormatsNegative: (Formatter<D>) -> Boolean,
  private val negate: Boolean,
) : Formatter<D>

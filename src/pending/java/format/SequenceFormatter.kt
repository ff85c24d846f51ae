/*
 * Declares a Formatter over D holding an ordered list of formatters.
 */
package format

internal class SequenceFormatter<D : Any>(
  private val formatters: List<Formatter<D>>
) : Formatter<D>

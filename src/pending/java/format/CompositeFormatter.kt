/*
 * Declares a Formatter over D that wraps a list of formatters.
 */
package format

internal class CompositeFormatter<D : Any>(
  private val formatters: List<Formatter<D>>
) : Formatter<D>

/*
 * Formatter over a non-null Int read from D, with a minimum digit count from 0 to 9.
 */
package format

internal class NumberFormatter<D : Any>(
  private val number: (D) -> Int,
  private val minDigits: Int,
) : Formatter<D> {

  init {
    // A failed require throws IllegalArgumentException during construction.
    require(minDigits >= 0) {
      "The minimum number of digits ($minDigits) is negative"
    }
    require(minDigits <= 9) {
      "The minimum number of digits ($minDigits) exceeds the length of an Int"
    }
  }
}

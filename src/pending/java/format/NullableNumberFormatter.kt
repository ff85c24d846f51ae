/*
 * Formatter over a nullable Int read from D, with a minimum digit count and optional padding.
 */
package format

internal class NullableNumberFormatter<D : Any>(
  private val number: (D) -> Int?,
  private val minDigits: Int,
  private val padding: Int?,
) : Formatter<D> {

  init {
    require(minDigits >= 0) {
      "The minimum number of digits ($minDigits) is negative"
    }
    // Nine is the cap, so a minDigits of 10 throws IllegalArgumentException.
    require(minDigits <= 9) {
      "The minimum number of digits ($minDigits) exceeds the length of an Int"
    }
  }
}

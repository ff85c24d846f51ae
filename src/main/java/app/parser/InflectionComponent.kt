/*
 * Serializable triple of term, part of speech and reading that compares by value, with all three
 * fields taking part in equality.
 */
package app.parser

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("io.rendalia.srscore.parsing.InflectionComponent")
class InflectionComponent(var term: String, var pos: String, var reading: String = "") {

  override fun equals(other: Any?) = when {
    this === other -> true
    other !is InflectionComponent -> false
    else -> term == other.term && pos == other.pos && reading == other.reading
  }

  override fun toString() = "InflectionComponent(term=$term, pos=$pos, reading=$reading)"

  /**
   * Combines the same three fields that equals compares, so equal components always hash alike.
   */
  override fun hashCode(): Int {
    var result = term.hashCode()
    result = 31 * result + pos.hashCode()
    result = 31 * result + reading.hashCode()
    return result
  }
}

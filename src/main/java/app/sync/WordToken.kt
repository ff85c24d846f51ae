package app.sync

import kotlinx.serialization.Serializable

/** A word token made of:
 * A dictionary form.
 * An optional secondary form.
 * An optional part of speech.
 * A count of occurrences.
 */
@Serializable
data class WordToken(val dictForm: String, val secondary: String = "", val partOfSpeech: String = "", var occurrences: Int = 1) {
  override fun toString(): String {
    return "$dictForm|$secondary|$partOfSpeech"
  }

  companion object {
    fun parse(string: String): WordToken {
      val split = string.split('|')
      if (split.size != 3) {
        val splitOriginal = string.split('|')
        return WordToken(splitOriginal[0], splitOriginal.getOrElse(1) { "" }, splitOriginal.getOrElse(2) { "" })
      } else {
        return WordToken(split[0], split[1], split[2])
      }
    }
  }
}

/*
 * Groups dictionary search results for one term, alternate form and reading, with mutable
 * string-keyed maps that callers fill after construction.
 */
package quatalio

import app.sync.EnhancedToken
import kotlinx.serialization.Serializable

@Serializable
data class DictionarySearchResultGroup(
  val term: String,
  val termAlt: String,
  val reading: String,
  val definitions: MutableMap<String, MutableSet<String>> = mutableMapOf(),
  val frequencies: MutableMap<String, Long> = mutableMapOf(),
  val vocabularies: MutableMap<String, MutableList<String>> = mutableMapOf(),
  var primaryFrequency: Long? = null,
  var enhancedTokens: List<EnhancedToken>? = null,
  var surfaceEnhancedTokens: List<EnhancedToken>? = null,
) {
  /**
   * Empty, so extension functions can hang off the companion.
   */
  companion object
}

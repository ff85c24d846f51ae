/*
 * Serializable choice of search field; entries serialize by name, not Int.
 */
package app.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("io.rendalia.srscore.SearchQueryField")
enum class SearchQueryField(private val value: Int) {
    ALL(0),
    TARGET_WORD(1),
    SENTENCE(2)
}

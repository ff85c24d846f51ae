/*
 * A serializable enum of search modes, stored under a fixed qualified serial name.
 */
package quatalio

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("io.rendalia.srscore.quataLio.SearchMode")
enum class SearchMode {
    EXACT,
    FORWARD,
    BACKWARD,
    REDUCE
}

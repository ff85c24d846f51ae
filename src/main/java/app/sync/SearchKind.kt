/*
 * Serializable card-search kinds; kotlinx.serialization encodes them by name, so the private Int
 * values are not written.
 */
package app.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("io.rendalia.srscore.SearchKind")
enum class SearchKind(private val value: Int) {
    ALL(0),
    KNOWN(1),
    LEARNING(2),
    NEW(3),
    RECENTLY_ADDED(4),
    LESSONS_NEW(5),
    LESSONS_KNOWN(6),
    CARD_IDS(7),
    RECENTLY_ADDED_NEW(8),
}

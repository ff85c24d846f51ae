/*
 * Serializable import summary that holds a list of deck info entries.
 */
package landara

import kotlinx.serialization.Serializable

@Serializable data class LandaRaInfo(val decks: List<LandaRaDeckInfo>)

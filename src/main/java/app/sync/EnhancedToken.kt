/*
 * Serializable under a fixed serial name, pairing a Token2 with its WordInfo and an optional
 * frequency.
 */
package app.sync

import app.parser.Token2
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("io.rendalia.srscore.EnhancedToken")
data class EnhancedToken(val tokenData: Token2, val wordInfo: WordInfo, val frequency: Long?)

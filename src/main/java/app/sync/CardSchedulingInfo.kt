/*
 * Immutable serializable record of one card's scheduling state: due values, interval, last review,
 * and review, pass, fail and lapse counts.
 */
package app.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized under the fixed name below, not the Kotlin package name.
 */
@Serializable
@SerialName("io.rendalia.srscore.CardSchedulingInfo")
public data class CardSchedulingInfo(
    val id: Long,
    val due: Long,
    val balancedDue: Long,
    val interval: Double,
    val lastReview: Long,
    val reviewCount: Long,
    val passCount: Long,
    val failCount: Long,
    val lapseCount: Long,
)

/*
 * Holds a Double weight for each weekday, each defaulting to 1.0 when omitted.
 */
package app.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The fixed serial name keeps the encoded type name independent of the Kotlin class name.
 */
@Serializable
@SerialName("io.rendalia.srscore.Schedule")
data class Schedule(
    val mon: Double = 1.0,
    val tue: Double = 1.0,
    val wed: Double = 1.0,
    val thu: Double = 1.0,
    val fri: Double = 1.0,
    val sat: Double = 1.0,
    val sun: Double = 1.0)

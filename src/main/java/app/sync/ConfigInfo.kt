/*
 * Holds study and display settings as one immutable value that kotlinx.serialization can encode
 * and decode.
 */
package app.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The encoded type name comes from this annotation, not the Kotlin package; every property has a
 * default, so input missing a key decodes to that default.
 */
@Serializable
@SerialName("io.rendalia.srscore.ConfigInfo")
data class ConfigInfo(
    val reviewOrder : ReviewOrder = ReviewOrder.REVIEW,
    val newUseGlobal : Boolean = true,
    val newMax : Int = 10,
    val newBatchSize : Int = 3,
    val newGraduateCount : Int = 3,
    val zhAlternateReading : Boolean = false,
    val zhAlternateFields : Boolean = false,
    val zhCountingMode: ZhCountingMode = ZhCountingMode.SIMPLIFIED,
    val lastLang: String? = null,
    val gradeOnFront: Boolean = false
)

/*
 * Holds one deck's settings. Name, icon and lang are required; the other fields fall back to their
 * defaults when absent.
 */
package app.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name fixes the type's identifier independently of the Kotlin package.
 */
@Serializable
@SerialName("io.rendalia.srscore.DeckInfo")
data class DeckInfo(
    val id: Long? = null,
    val name: String,
    val icon: String,
    val lang: String,
    val schedule: Schedule = Schedule(),
    val newMax: Long = 10,
    val newBatchSize: Long = 3,
    val newGraduateCount: Long = 3,
    val learningMaterialId: Long? = null,
    val madeByRendalia: Boolean = false,
    val iconBackgroundColor: Long? = null,
    val studyName: String? = null,
)

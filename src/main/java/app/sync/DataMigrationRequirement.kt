/*
 * Two-value serializable enum whose serial name stays fixed regardless of the Kotlin package.
 */
package app.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("io.rendalia.srscore.DataMigrationRequirement")
enum class DataMigrationRequirement {
    UP_TO_DATE,
    REQUIRED,
}

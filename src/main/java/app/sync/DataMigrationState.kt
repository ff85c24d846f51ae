/*
 * Serializable data migration stages; renaming a constant changes its encoded name.
 */
package app.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("io.rendalia.srscore.DataMigrationState")
enum class DataMigrationState {
    PREPARING,
    DATABASE_INSERT,
    DONE
}

/*
 * Holds a serializable, mutable snapshot of one migration's name, state, progress and optional
 * total size.
 */
package app.sync

import kotlinx.serialization.Serializable

@Serializable
data class DataMigrationProgress(
    var name: String? = null,
    var state: DataMigrationState = DataMigrationState.DATABASE_INSERT,
    var progress: Double = 0.0,
    var totalSize: Long? = null,
)

package app.sync

/**
 * A row of the localOfflineMediaSync table: when the media of one card or lesson were last made
 * available offline.
 */
data class LocalOfflineMediaSync(
    val id: Long,
    val mediaOrigin: OfflineMediaOrigin,
    val offlineMediaSyncMod: Long,
)

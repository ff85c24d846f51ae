package app.sync

import app.cash.sqldelight.ColumnAdapter

/**
 * Holds the column adapter of localOfflineMediaSync.mediaOrigin, a TEXT column.
 */
class MediaOriginHolder(val mediaOriginAdapter: ColumnAdapter<OfflineMediaOrigin, String>)

package app.sync

import app.cash.sqldelight.ColumnAdapter

/**
 * Holds a column adapter whose value and database types are left unspecified.
 */
internal class MediaOriginHolder(private val mediaOriginAdapter: ColumnAdapter<*, *>)

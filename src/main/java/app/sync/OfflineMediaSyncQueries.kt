/*
 * Binds an SqlDriver through TransacterImpl, gaining its transaction helpers, and declares no
 * queries.
 */
package app.sync

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

class OfflineMediaSyncQueries(driver: SqlDriver, private val localOfflineMediaSyncAdapter: MediaOriginHolder) :
        TransacterImpl(driver) {
}

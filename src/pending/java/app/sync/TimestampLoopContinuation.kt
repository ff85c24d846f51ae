package app.sync

import app.cash.sqldelight.SuspendingTransactionWithoutReturn

// Every id is written with the same timestamp, taken once before the loop.
internal fun CoreRepository.markAllUpdated(ids: List<Long>): suspend (SuspendingTransactionWithoutReturn) -> Unit = {
    val timestamp = databaseProvider().now()
    for (id in ids) {
        // Each id updates both tables in turn; an empty ids list writes nothing.
        databaseProvider().database().primaryQueries().markUpdated(timestamp, id)
        databaseProvider().database().secondaryQueries().markUpdated(timestamp, id)
    }
}

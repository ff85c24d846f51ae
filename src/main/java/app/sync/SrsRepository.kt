/*
 * Reads and writes vacation rows through the core database's wordListDao, waiting for the database
 * to be ready before each query. The two list reads copy the dao's rows field by field into
 * SerializableVacation values. The write goes through insertOrReplace and then asks the instance's
 * syncer to start a sync.
 */
package app.sync

import app.cash.sqldelight.async.coroutines.awaitAsList

class SrsRepository(
    instance: ComponentScope
) : BaseRepository(instance) {

    suspend fun fetchDictionaryForms(): List<Vacation> {
        return getCoreDatabase().awaitDatabaseReady().wordListDao.selectAll().awaitAsList()
    }

    /**
     * Fetches the [SerializableVacation]s stored in the database for a [day].
     */
    suspend fun fetchCardsByDay(day: Long): List<SerializableVacation> {
        // Rows come from the dao's selectChangedAfter query with day as its argument, so which
        // rows are returned is decided by that query.
        return getCoreDatabase()
            .awaitDatabaseReady()
            .wordListDao
            .selectChangedAfter(day)
            .awaitAsList()
            .map {
                // Arguments are positional, so their order must match SerializableVacation's
                // constructor; swapping two neighbours of the same type would still compile.
                SerializableVacation(
                    it.id,
                    it.mod,
                    it.serverMod,
                    it.del,
                    it.start,
                    it.end,
                    it.title,
                    it.factor
                )
            }
    }

    /** Fetches the [SerializableVacation]s to upload from the database. */
    suspend fun fetchCardsList(): List<SerializableVacation> {
        return getCoreDatabase()
            .awaitDatabaseReady()
            .wordListDao
            .selectVacationsToUpload()
            .awaitAsList()
            .map {
                // Same eight-field copy as in fetchCardsByDay, only fed by the
                // selectVacationsToUpload query.
                SerializableVacation(
                    it.id,
                    it.mod,
                    it.serverMod,
                    it.del,
                    it.start,
                    it.end,
                    it.title,
                    it.factor
                )
            }
    }

    /** Writes [queryWords] to the database and then starts a sync. */
    suspend fun syncQueryWords(queryWords: SerializableVacation) {
        getCoreDatabase().awaitDatabaseReady().wordListDao.apply {
            // Named arguments tie each column to its field explicitly, so the call does not depend
            // on the dao's parameter order.
            insertOrReplace(
                id = queryWords.id,
                mod = queryWords.mod,
                serverMod = queryWords.serverMod,
                del = queryWords.del,
                start = queryWords.start,
                end = queryWords.end,
                title = queryWords.title,
                factor = queryWords.factor
            )
        }
        // The sync is started only after the write returns, so the syncer can see the new row; if
        // the insert throws, no sync is started.
        getInstance().syncer.startSync()
    }
}

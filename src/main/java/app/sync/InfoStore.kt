/*
 * Stores a ConfigInfo as JSON in the core database's config row and exchanges that raw config with
 * mod and serverMod timestamps. Reads decode leniently and fall back to a default ConfigInfo when
 * no row exists. Saves run as an enqueued migration that first snapshots the prior info, so
 * rollback can restore it.
 */
package app.sync

import app.cash.sqldelight.async.coroutines.awaitAsOneOrNull
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class InfoStore(instance: ComponentScope) : BaseRepository(instance) {
    /**
     * Lenient decoding lets stored JSON with keys ConfigInfo does not declare still load.
     */
    private val json: Json = Json {
        ignoreUnknownKeys = true
    }

    suspend fun loadInfo(): ConfigInfo {
        val db = this.getCoreDatabase().awaitDatabaseReady()
        // No row yields a fresh default ConfigInfo, never null.
        return db.cardDao.getConfig().awaitAsOneOrNull()?.let { input ->
            this.json.decodeFromString<ConfigInfo>(input)
        } ?: ConfigInfo()
    }

    suspend fun loadSession(modAfter: Long): SerializableConfig? {
        val db = this.getCoreDatabase().awaitDatabaseReady()
        val result = db.cardDao.getConfigChangedAfter(modAfter)
        val queryResult: GetConfigChangedAfter? = result.awaitAsOneOrNull()
        // Null when the query finds no row for modAfter.
        if (queryResult == null) return null
        return SerializableConfig(
            queryResult.mod,
            queryResult.serverMod,
            queryResult.config,
        )
    }

    suspend fun saveInfo(info: ConfigInfo) {
        // Goes through SaveInfoTransaction so the write can be undone; updateSession below writes
        // directly.
        SaveInfoTransaction(this.getCoreDatabase(), info).enqueue()
    }

    suspend fun updateSession(sp: SerializableConfig) {
        val db = this.getCoreDatabase().awaitDatabaseReady()
        db.cardDao.updateConfig(sp.mod, sp.serverMod, sp.config)
    }

    class SaveInfoTransaction(
        database: CoreDatabase,
        private val info: ConfigInfo,
    ) : CoreDatabase.Migration(database) {
        // Info stored before this transaction, written back on rollback.
        private lateinit var oldInfo: ConfigInfo

        override suspend fun run() {
            // Must run before the upsert, or rollback would write back the new info instead of the
            // old.
            this.oldInfo = this.database.getInfoStore().loadInfo()
            val db = this.database.awaitDatabaseReady()
            val jsonSettings = Json.Default
            val jsonString = jsonSettings.encodeToString(this.info)
            db.cardDao.upsertConfig(this.startTime, jsonString)
        }

        override suspend fun rollback() {
            val db = this.database.awaitDatabaseReady()
            val jsonSettings = Json.Default
            val jsonString = jsonSettings.encodeToString(this.oldInfo)
            // Restores the old content but stamps it with this transaction's startTime.
            db.cardDao.upsertConfig(this.startTime, jsonString)
        }
    }
}

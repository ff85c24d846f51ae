/*
 * Keeps app settings as key-value rows in the core database, with an in-memory cache in front and
 * a fixed table of defaults behind it. Single-key reads try the cache, then the database, then the
 * defaults. Writes go to the database and then ask the sync helper for a sync. Rows for sync are
 * handed out as SerializableKeyValue, and incoming changes are stored with their own timestamps
 * and announced through the RPC dispatcher. The cache map is shared by all these paths and is only
 * touched inside synchronized blocks that hold no suspending call.
 */
package app.sync

import app.cash.sqldelight.async.coroutines.awaitAsList
import app.cash.sqldelight.async.coroutines.awaitAsOneOrNull
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import unnamed.KeyHasher

class PreferenceStore(deps: ComponentScope) : BaseRepository(deps) {
    /**
     * Fallback values, all held as strings. lookupValue and checkRoundTrip use them when no row
     * exists, and loadAll starts from them. lastLang has a null default, so it still appears in
     * loadAll's result.
     */
    private val defaults = mapOf(
        "reviewOrder" to "REVIEW",
        "newUseGlobal" to "true",
        "newMax" to "10",
        "newBatchSize" to "3",
        "newGraduateCount" to "3",
        "zhAlternateReading" to "false",
        "zhAlternateFields" to "false",
        "zhCountingMode" to ConfigChineseCountingMode.BOTH.value.toString(),
        "yueAlternateReading" to "false",
        "yueAlternateFields" to "false",
        "yueCountingMode" to ConfigChineseCountingMode.BOTH.value.toString(),
        "lastLang" to null,
        "gradeOnFront" to "false"
    )

    /**
     * A null value here makes lookupValue skip the cache and read the database. Because the key is
     * present, that read result is not stored back.
     */
    private val pending = mutableMapOf<String, String?>()
    private val lock = Any()

    suspend fun evictEntry(key: String) {
        val database = getCoreDatabase().awaitDatabaseReady()
        val now = getCoreDatabase().nowMillis
        // The database is changed before the cache entry is cleared, so a lookup after the removal
        // cannot re-cache the old row; the key is kept with null so a lookup already in progress
        // does not fill it either.
        database.preferenceDao.deleteByKey(now, key)
        synchronized(lock) { pending[key] = null }
        getSyncHelper().requestSync()
    }

    suspend fun clearAll() {
        val database = getCoreDatabase().awaitDatabaseReady()
        val now = getCoreDatabase().nowMillis
        database.preferenceDao.markAllDeleted(now)
        // Unlike evictEntry, this drops every key, so later lookups may cache fresh database rows
        // again.
        synchronized(lock) { pending.clear() }
        getSyncHelper().requestSync()
    }

    suspend fun lookupValue(key: String): String? {
        // Only a non-null cached value returns early; a cached null falls through to the database.
        synchronized(lock) { pending[key] }?.let { return it }

        val database = getCoreDatabase().awaitDatabaseReady()
        val stored = database.preferenceDao.selectByKey(key).awaitAsOneOrNull()
        synchronized(lock) {
            // This keeps a value written by setValue, applyChange or evictEntry during the
            // database read.
            if (!pending.containsKey(key))
                pending[key] = stored
        }
        // For example, newMax with no row and nothing cached caches null and returns "10".
        return stored ?: defaults[key]
    }

    suspend fun loadAll(): Map<String, String?> {
        // Stored rows override defaults key by key, and the cache is not consulted.
        val result = defaults.toMutableMap()
        val database = getCoreDatabase().awaitDatabaseReady()
        val rows = database.preferenceDao.selectAllPairs().awaitAsList()
        rows.forEach { row -> result[row.key] = row.entry }
        return result
    }

    suspend fun fetchEntriesFor(since: Long): List<SerializableKeyValue> {
        val database = getCoreDatabase().awaitDatabaseReady()
        val rows = database.preferenceDao.selectChangedAfter(since).awaitAsList()
        return rows.map {
            SerializableKeyValue(it.key, it.entry, it.mod, it.serverMod, it.del)
        }
    }

    suspend fun fetchAllEntries(): List<SerializableKeyValue> {
        val database = getCoreDatabase().awaitDatabaseReady()
        val rows = database.preferenceDao.selectForUpload().awaitAsList()
        return rows.map {
            SerializableKeyValue(it.key, it.entry, it.mod, it.serverMod, it.del)
        }
    }

    // Checks that the hashed copy of the key holds the hashed copy of the stored value.
    suspend fun checkRoundTrip(key: String, value: String): String? {
        // A missing row returns the key's default without any hash check.
        val database = getCoreDatabase().awaitDatabaseReady()
        val stored = database.preferenceDao.selectByKey(key).awaitAsOneOrNull() ?: return defaults[key]
        val storedKey = KeyHasher.hash(key, value)
        val expected = KeyHasher.hash(stored, value)
        val actual = getCoreDatabase().awaitDatabaseReady().preferenceDao.selectByKey(storedKey).awaitAsOneOrNull()
        // The check fails when the row under the hashed key differs from the hash of the stored
        // value with value, including when that row is absent.
        if (expected != actual) throw IllegalStateException()
        return stored
    }

    suspend fun setValue(key: String, value: String) {
        // An invalid value throws here, before the cache or the database changes.
        validateSetting(key, value)
        synchronized(lock) { pending[key] = value }

        val database = getCoreDatabase().awaitDatabaseReady()
        val now = getCoreDatabase().nowMillis
        // The arguments follow applyChange's order: mod is now, serverMod is -1 and del is 0.
        database.preferenceDao.upsert(key, value, now, -1L, 0L)
        GlobalScope.launch { getSyncHelper().requestSync() }
    }

    // Throws for values that the given setting cannot hold.
    private fun validateSetting(key: String, value: String) {
        when (key) {
            "audioHost" -> {
                // The decoded list is discarded; only a parse failure matters.
                Json.decodeFromString(ListSerializer(AudioHost.serializer()), value)
            }

            "zhCountingMode" -> {
                // The value must equal the string form of some mode's value, for example the one
                // stored as the default for BOTH.
                ConfigChineseCountingMode.values().find { it.value.toString() == value }
                    ?: throw IllegalArgumentException(
                        "Invalid zhCountingMode, must be one of ${ConfigChineseCountingMode.values().joinToString { it.value.toString() }} which correspond to ${ConfigChineseCountingMode.values().joinToString { it.name }}"
                    )
            }

            "yueCountingMode" -> {
                ConfigChineseCountingMode.values().find { it.value.toString() == value }
                    ?: throw IllegalArgumentException(
                        "Invalid yueCountingMode, must be one of ${ConfigChineseCountingMode.values().joinToString { it.value.toString() }} which correspond to ${ConfigChineseCountingMode.values().joinToString { it.name }}"
                    )
            }

            else -> {}
        }
    }

    // Stores the pair both as given and hashed with syncKey, in one transaction.
    suspend fun applyPair(key: String, value: String, syncKey: String) {
        validateSetting(key, value)
        // Both hashes are computed before the transaction, so a hashing failure writes neither
        // row.
        val keyHash = KeyHasher.hash(key, syncKey)
        val valueHash = KeyHasher.hash(value, syncKey)
        getCoreDatabase().awaitDatabaseReady().transaction {
            // Each upsert reads nowMillis separately. This method does not touch the cache.
            getCoreDatabase().awaitDatabaseReady().preferenceDao.upsert(key, value, getCoreDatabase().nowMillis, -1L, 0L)
            getCoreDatabase().awaitDatabaseReady().preferenceDao.upsert(keyHash, valueHash, getCoreDatabase().nowMillis, -1L, 0L)
        }
        getSyncHelper().requestSync()
    }

    suspend fun applyChange(change: SerializableKeyValue) {
        synchronized(lock) {
            // A deleted change keeps the key with null, so the next lookup reads the database and a
            // lookup already in progress does not fill it with the old row.
            if (change.del == 0L) pending[change.key] = change.entry else pending[change.key] = null
        }
        val database = getCoreDatabase().awaitDatabaseReady()
        // The change's own mod, serverMod and del are stored instead of the local time.
        database.preferenceDao.upsert(change.key, change.entry, change.mod, change.serverMod, change.del)
        val dispatcher = getRpcDispatcher()
        val result = mapOf(
            "key" to change.key,
            "entry" to change.entry
        )
        // The payload is {"event":"keyValueChange","result":{"key":…,"entry":…}}.
        dispatcher.emit(buildJsonObject {
            put("event", "keyValueChange")
            put("result", dispatcher.json.encodeToJsonElement(MapSerializer(String.serializer(), String.serializer()), result))
        })
        getSyncHelper().requestSync()
    }
}

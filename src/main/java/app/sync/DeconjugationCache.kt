/*
 * Stores string entries in the core database's settings table, and every call first waits for the
 * database to be ready. Reads fall back to the in-memory map when a row is missing, and also when
 * a read fails for a key with the deconjugation cache prefix. atomicPut writes an entry plus a
 * companion row keyed and valued by KeyHasher hashes combined with a third string, and get checks
 * that companion using the same string.
 */
package app.sync

import app.cash.sqldelight.async.coroutines.awaitAsList
import app.cash.sqldelight.async.coroutines.awaitAsOneOrNull
import unnamed.KeyHasher

class DeconjugationCache(instance: ComponentScope) : BaseRepository(instance) {

    // in-memory fallback for lookups; never filled, so it stays empty
    private val cache = emptyMap<String, String>()

    suspend fun deleteEntry(key: String) {
        getCoreDatabase().awaitDatabaseReady().settingsDao.deleteByKey(key)
    }

    suspend fun deleteAll() {
        getCoreDatabase().awaitDatabaseReady().settingsDao.deleteAll()
    }

    suspend fun getWithCacheFallback(key: String): String? {
        return try {
            getCoreDatabase().awaitDatabaseReady().settingsDao.getByKey(key).awaitAsOneOrNull() ?: cache[key]
        } catch (e: Throwable) {
            // Only failures for keys with this prefix are logged and answered from the fallback
            // map; for every other key the exception propagates.
            if (key.startsWith("deconjugationData-cache-")) {
                e.printStackTrace()
                cache[key]
            } else {
                throw e
            }
        }
    }

    suspend fun getAll(): Map<String, String> {
        return getCoreDatabase().awaitDatabaseReady().settingsDao.getAll()
            .awaitAsList()
            .fold(mutableMapOf<String, String>(), { m, p -> m.apply { put(p.key, p.entry) }})
            .toMap()
    }

    suspend fun get(key: String, serialized: String): String? {
        var it = getCoreDatabase().awaitDatabaseReady().settingsDao.getByKey(key).awaitAsOneOrNull()

        // A missing row skips the companion check and yields the fallback map's value.
        if (it == null) {
            it = cache[key]
        } else {
            // the value must match the companion entry derived from key and value
            val k1 = KeyHasher.hash(key, serialized)
            val k2 = KeyHasher.hash(it, serialized)
            val v1 = getCoreDatabase().awaitDatabaseReady().settingsDao.getByKey(k1).awaitAsOneOrNull()

            // Any mismatch between the stored companion and the recomputed hash raises
            // IllegalStateException instead of returning the value.
            if (k2 != v1) {
                throw IllegalStateException()
            }
        }

        return it
    }

    suspend fun put(key: String, data: String) {
        getCoreDatabase().awaitDatabaseReady().settingsDao.put(key, data)
    }

    suspend fun saveEnum(key: String, value: Enum<*>) {
        put(key, value.name)
    }

    // writes the entry and its derived companion entry in one transaction
    suspend fun atomicPut(first: String, second: String, third: String) {
        // Both hashes are computed before the transaction, so if either put fails, both rows roll
        // back together.
        val k1 = KeyHasher.hash(first, third)
        val k2 = KeyHasher.hash(second, third)

        getCoreDatabase().awaitDatabaseReady().transaction {
            getCoreDatabase().awaitDatabaseReady().settingsDao.put(first, second)
            getCoreDatabase().awaitDatabaseReady().settingsDao.put(k1, k2)
        }
    }

    suspend fun recover(block: suspend () -> Unit) {
        getCoreDatabase().awaitDatabaseReady().transaction {
            // The block runs inside one database transaction, so its writes commit together or
            // roll back if it throws.
            block()
        }
    }
}

/*
 * Stores and reads card types (called pages here) in the local SQL database and merges them with
 * the built-in course catalog. Each write goes through the database's srsDao and is followed by
 * requestSync on the syncer, so every change schedules a sync. runIdTransaction wraps a batch of
 * entries in a migration object and enqueues it. Its run inserts each entry, giving a fresh unique
 * timestamp to any entry without an id, and its rollback deletes those ids. Reads check the
 * catalog first and fall back to the database, while the upload and change queries leave out
 * catalog ids.
 */
package app.sync

import app.cash.sqldelight.async.coroutines.awaitAsList
import app.cash.sqldelight.async.coroutines.awaitAsOne
import kotlinx.serialization.json.Json

class PageRepository internal constructor(instance: ComponentScope) : BaseRepository(instance) {
    // The syncer, named as this repository calls it.
    private val scope get() = getSyncHelper()

    /**
     * Inserts a batch of card types inside one database transaction, keeping their config as JSON.
     */
    private class PageIdsTransaction(
        database: CoreDatabase,
        val infos: List<CardTypeInfo>,
    ) : CoreDatabase.Migration(database) {
        // The ids array lines up with infos by index and is shared by run, rollback and
        // runIdTransaction's caller.
        val ids = infos.map { it.id }.toTypedArray()
        override suspend fun run() {
            val base = scope.await()
            base.transaction {
                infos.forEachIndexed { i, info ->
                    val config = CardTypeConfig(
                        info.fields, info.front, info.back, info.group,
                    )
                    val jsonConfig = Json.encodeToString(
                        CardTypeConfig.serializer(),
                        config,
                    )
                    // entries without an id get a fresh one
                    if (ids[i] == null) {
                        // The id is stored in the shared slot before the insert, so rollback can
                        // also delete rows whose ids were generated here.
                        ids[i] = database.nextUniqueTimestamp()
                    }
                    val ct = scope.await()
                    ct.srsDao.insertCardType(ids[i], startTime, info.lang, info.name, jsonConfig)
                }
            }
        }

        // Deletes every non-null id, both ids passed in and ids assigned during run.
        override suspend fun rollback() {
            for (id in ids) {
                if (id != null) {
                    val actualDb = scope.await()
                    actualDb.srsDao.deleteCardType(id)
                }
            }
        }
    }

    /**
     * awaitAsOne expects exactly one row for the id, and that row's config JSON supplies fields,
     * front, back and group.
     */
    private suspend fun loadPage(id: Long): CardTypeInfo {
        val queries = getCoreDatabase().awaitDatabaseReady().srsDao
        val resData = queries.get(id)
        val ct = resData.awaitAsOne()

        val config = Json.decodeFromString(
            CardTypeConfig.serializer(),
            ct.config,
        )

        return CardTypeInfo(
            id = ct.id,
            lang = ct.lang,
            name = ct.name,
            fields = config.fields,
            front = config.front,
            back = config.back,
            group = config.group,
        )
    }

    // takes a page-id if given, and returns a page-id if available
    suspend fun pageIdOf(p: CardTypeInfo): Long? {
        // The batch has one entry, so index 0 is its only result.
        return runIdTransaction(listOf(p))[0]
    }

    /**
     * Upserts each catalog course for the language, stamped with the current time. A language with
     * no courses returns an empty list but still requests a sync.
     */
    suspend fun syncPagesFor(lang: String): List<Long?> {
        return CourseCatalog.getCoursesByLanguage()[lang].orEmpty().map { p ->
            val config = Json.encodeToString(
                CardTypeConfig.serializer(),
                CardTypeConfig(
                    fields = p.fields,
                    front = p.front,
                    back = p.back,
                    group = p.group,
                ),
            )
            val dbldb = getCoreDatabase().awaitDatabaseReady()
            dbldb.srsDao.insertOrReplaceCardType(p.id, getCoreDatabase().nowMillis, p.lang, p.name, config)
            p.id
        }.also { scope.requestSync() }
    }

    suspend fun runIdTransaction(p: List<CardTypeInfo>): Array<Long?> {
        val obj = PageIdsTransaction(getCoreDatabase(), p)
        obj.enqueue()
        scope.requestSync()
        // The array is returned right after enqueue. Null slots show generated ids only if the
        // migration has already run by then.
        return obj.ids
    }

    suspend fun findCachedPage(id: Long): CardTypeInfo {
        // A catalog entry with a matching id wins, and the database is read only when none
        // matches.
        return CourseCatalog.getAllCourses().firstOrNull { it.id == id } ?: loadPage(id)
    }

    suspend fun fetchPagesFor(lastSync: Long): List<SerializableCardType> {
        val db = getCoreDatabase().awaitDatabaseReady()
        val res = db.srsDao.getCardTypesChangedAfter(lastSync)
        val resData = res.awaitAsList()
        // Catalog ids are dropped, so only types that are not built in are returned.
        return resData.filter { it.id !in CourseCatalog.getCourseIds() }
            .map { SerializableCardType(it.id, it.mod, it.serverMod, it.del, it.lang, it.name, it.config) }
    }

    suspend fun fetchNewPages(): List<SerializableCardType> {
        val db = getCoreDatabase().awaitDatabaseReady()
        val res = db.srsDao.getCardTypesToUpload()
        val resData = res.awaitAsList()
        return resData.filter { it.id !in CourseCatalog.getCourseIds() }
            .map { SerializableCardType(it.id, it.mod, it.serverMod, it.del, it.lang, it.name, it.config) }
    }

    suspend fun loadPagesDistinct(ids: List<Long>): List<CardTypeInfo> {
        // distinctBy keeps the first page for each id: ids [5, 5, 7] give two pages, 5 then 7.
        return ids.map { id -> findCachedPage(id) }.distinctBy { page -> page.id }
    }

    suspend fun fetchUnlistedIds(): List<Long> {
        val db = getCoreDatabase().awaitDatabaseReady()
        val res = db.srsDao.getActiveIds()
        val resData = res.awaitAsList()
        // An id found both in the database and in the catalog appears twice.
        return (resData + CourseCatalog.getCourseIds()).toList()
    }

    suspend fun fetchIdsFor(lang: String, includeCourseTypes: Boolean): List<Long> {
        val courses = CourseCatalog.getCoursesByLanguage()[lang]?.mapNotNull { it.id }
        val db = getCoreDatabase().awaitDatabaseReady()
        val res = db.srsDao.getIdsByLang(lang)
        val resData = res.awaitAsList()
        val r = (resData + courses.orEmpty()).toList()
        // When the flag is false, course-type ids are removed from the database results as well as
        // from the catalog results.
        return if (includeCourseTypes) r else r.filter { it !in CourseCatalog.getCourseTypeIds() }
    }

    suspend fun insertPage(model: SerializableCardType) {
        val db = getCoreDatabase().awaitDatabaseReady()
        db.srsDao.upsertCardType(model.id, model.mod, model.serverMod, model.del, model.lang, model.name, model.config)
        scope.requestSync()
    }
}

/*
 * Runs the syncer's push and pull steps and database reads for single learning materials, turning
 * each step's failure into a returned Result. storeAnalytics pushes, pulls one material, pushes
 * and pulls pending changes, then reads the stored row and sends an "lmDownload" event. purgeStale
 * does the same pull and push/pull without the first push or the event. Steps run in a fixed order
 * and the first failed Result is returned at once, so later steps are skipped.
 */
package app.sync

import app.cash.sqldelight.async.coroutines.awaitAsList
import app.cash.sqldelight.async.coroutines.awaitAsOne
import app.cash.sqldelight.async.coroutines.awaitAsOneOrNull
import co.touchlab.kermit.Logger
import co.touchlab.kermit.Severity

class LearningMaterialManager(instance: ComponentScope) : BaseRepository(instance) {
    private val logger = Logger(CoreScope.loggerConfig(), "Core - LearningMaterialMgr")

    suspend fun storeAnalytics(mod: Long): Result<Unit> {
        val synced = runCatching {
            getInstance().syncer.syncUpTo(mod)
        }
        if (synced.isFailure) return synced

        // Pulls only this one material, passed as a one-element list pairing its id with 0L.
        val pulled = getInstance().syncer.pullLearningMaterials(listOf(mod to 0L))
        if (pulled.isFailure) return pulled

        val pushed = runCatching {
            getInstance().syncer.pushPending()
            getInstance().syncer.pullPending()
        }
        if (pushed.isFailure) return pushed

        val stored = runCatching {
            // awaitAsOne throws when no row matches the id, so a missing material ends up as a
            // logged warning rather than a failed Result.
            val lm = getCoreDatabase().awaitDatabaseReady().dictionaryDao.getLearningMaterialById(mod).awaitAsOne()
            val attributes = mutableMapOf(
                "lmId" to lm.id.toString(),
                "lmName" to lm.name
            )

            deckRepository.sendEvent(lm.lang, "lmDownload", attributes)
        }
        // A failed analytics event is only logged; the call still succeeds
        if (stored.isFailure) {
            val tag = logger.tag
            // Severity is checked before the message is built, so the stack trace string is only
            // produced when Warn output is enabled.
            if (logger.config.minSeverity <= Severity.Warn) {
                logger.processLog(
                    Severity.Warn,
                    tag,
                    null,
                    "Error storing analytics: ${stored.exceptionOrNull()}, stacktrace: ${stored.exceptionOrNull()?.stackTraceToString()}"
                )
            }
        }
        return Result.success(Unit)
    }

    suspend fun purgeStale(mod: Long): Result<Unit> {
        // Unlike storeAnalytics, no push runs before this pull.
        val pulled = getInstance().syncer.pullLearningMaterials(listOf(mod to 0L))
        if (pulled.isFailure) return pulled

        val pushed = runCatching {
            getInstance().syncer.pushPending()
            getInstance().syncer.pullPending()
        }
        if (pushed.isFailure) return pushed
        return Result.success(Unit)
    }

    // Ids above 2^53 - 1 are dropped, as they are not safe integers
    suspend fun loadMaterials(lang: String) = getCoreDatabase().awaitDatabaseReady().dictionaryDao.getCoursesForLang(lang).awaitAsList().map {
        SyncObject.SerializableLearningMaterial(it, false)
    }.filter { it.id <= 9007199254740991L }

    suspend fun hasPendingItems(mod: Long): Boolean {
        // A null count is read as zero, so the result is true only for a count of at least one.
        return (getCoreDatabase().awaitDatabaseReady().lessonDao.newCountForCourseFullAccess(mod).awaitAsOneOrNull() ?: 0L) > 0L
    }
}

// The Syncer's pushes and pulls under the names used here.
private suspend fun Syncer.syncUpTo(@Suppress("UNUSED_PARAMETER") mod: Long) = pushSync(false)
private suspend fun Syncer.pushPending() = pushSync(false)
private suspend fun Syncer.pullPending() = pullSync(false)

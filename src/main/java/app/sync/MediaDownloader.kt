/*
 * Mirrors the media that the stored cards reference into a per-user cache folder and keeps it
 * matched to the cards as they change. An on/off flag in the key-value store gates the work.
 * Enabling starts a coroutine scope that watches the card table, turns each snapshot into a map
 * from cache file name to URL, and hands the newest map to a download pass. Each pass downloads
 * what is missing, deletes what no card refers to, publishes the folder size every two seconds,
 * and repeats until the folder matches the map. It then sets the ready flag. Downloads run one at
 * a time under a single-permit semaphore, and keys whose unexpected failures exceed ten are left
 * out.
 */
package app.sync

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import co.touchlab.kermit.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

import kotlinx.coroutines.launch

class MediaDownloader(
    private val storage: PlatformContext,
    private val database: CoreDatabase,
    private val localKeyValueMgr: DeconjugationCache,
) {

    companion object {
        private const val FILE_DOWNLOAD_KEY = "downloadMedia.isDownloadMediaEnabled"
        private const val UNEXPECTED_FAILURE_KEY = "downloadMedia.unexpectedFailureCount"

        /**
         * A missing value counts as off; otherwise String.toBoolean is used, so only "true" in any
         * letter case turns it on.
         */
        suspend fun isDownloadMediaEnabled(keyValueStore: DeconjugationCache): Boolean {
            val value = keyValueStore.getWithCacheFallback(FILE_DOWNLOAD_KEY)
            return value != null && value.toBoolean()
        }
    }

    /**
     * Owns the card observer and the download jobs launched into it; it is replaced on each start
     * and cancelled on disable, which ends those jobs too.
     */
    private var mainScope: CoroutineScope? = null
    /**
     * Holds only the size-reporting loop of the current pass; each pass cancels the previous one
     * before creating its own.
     */
    private var downloadScope: CoroutineScope? = null
    /**
     * Counts card maps received and is only used to tag log lines; a repeated pass keeps the same
     * number.
     */
    private var iterationCount = 0
    /**
     * One permit, so although each file gets its own job, only one downloadFile body runs at a
     * time.
     */
    private val mutex = Semaphore(1)
    private val downloadSizeState = MutableStateFlow(0L)
    private val enabledState = MutableStateFlow(false)
    // Becomes true once every wanted media file is cached and nothing stale is left
    private val downloadingState = MutableStateFlow(false)
    private val enabledFlow: StateFlow<Boolean> = enabledState
    private val downloadingFlow: StateFlow<Boolean> = downloadingState
    private val downloadSizeFlow: StateFlow<Long> = downloadSizeState
    private val logger = Logger(CoreScope.loggerConfig(), "Core - mobile_observeCards")

    fun getEnabledFlow(): StateFlow<Boolean> = enabledFlow

    fun getDownloadingFlow(): StateFlow<Boolean> = downloadingFlow

    fun getDownloadSizeFlow(): StateFlow<Long> = downloadSizeFlow

    /**
     * Only copies the stored flag into the flows; it neither starts nor stops the observer, so
     * pair it with startIfEnabled or disableDownloads to change behaviour.
     */
    suspend fun refreshEnabledState() {
        val isEnabled = isDownloadMediaEnabled(localKeyValueMgr)
        enabledState.value = isEnabled
        if (!isEnabled) {
            downloadingState.value = false
            downloadSizeState.value = 0L
        }
    }

    suspend fun startIfEnabled() {
        if (isDownloadMediaEnabled(localKeyValueMgr)) {
            // Cancelling the previous scope first means repeated calls leave a single observer
            // running.
            mainScope?.cancel()
            mainScope = CoroutineScope(Dispatchers.Default + SupervisorJob())
            mainScope?.launch {
                observeMediaCards(mainScope!!, storage, database)
            }
        }
    }

    /**
     * The flag is stored before starting because startIfEnabled reads it back from the store.
     */
    suspend fun enableDownloads() {
        localKeyValueMgr.put(FILE_DOWNLOAD_KEY, "true")
        enabledState.value = true
        startIfEnabled()
    }

    suspend fun disableDownloads() {
        mainScope?.cancel()
        localKeyValueMgr.put(FILE_DOWNLOAD_KEY, "false")
        // Storing an empty map clears every failure count, so files skipped as permanently failed
        // are tried again after re-enabling.
        localKeyValueMgr.put(UNEXPECTED_FAILURE_KEY, Json.encodeToString(emptyMap<String, Int>()))
        enabledState.value = false
        downloadingState.value = false
    }

    suspend fun clearMediaCache() {
        disableDownloads()
        // disableDownloads runs first so no pass keeps writing into the folder while it is
        // cleaned; the cleanup also zeroes the size flow.
        deleteMediaFiles(storage, database.getInstance().accountManager.getUserId())
    }

    /**
     * Each emission of the card query becomes one map from cache file name to URL. Rows with a
     * non-zero del are skipped, every field is parsed and split into URLs, only remote ones are
     * kept, and the per-card maps are merged, with later cards winning on equal names. No live
     * cards gives an empty map.
     */
    private suspend fun observeMediaCards(scope: CoroutineScope, ctx: PlatformContext, db: CoreDatabase): Job {
        // The card fields are where media URLs stand (the schema has no notes table).
        val cardMedia = db.awaitDatabaseReady()
            .lessonDao
            .getAllCards()
            .asFlow()
            .mapToList(scope.coroutineContext)
            .map { rows ->
                rows.filter { it.del == 0L }.map { row ->
                    filterMediaUrls(parseFields(row.fields).asSequence().flatMap(::splitMediaUrls))
                        .associateBy { mediaFileName(it) }
                }.reduceOrNull { acc, media -> acc + media } ?: emptyMap()
            }
        return scope.launch {
            // The one-slot buffer that drops its oldest value keeps only the latest unprocessed
            // map, and collectLatest cancels a running pass when a newer map arrives, so outdated
            // maps are never worked through one by one.
            cardMedia.buffer(
                capacity = 1,
                onBufferOverflow = BufferOverflow.DROP_OLDEST
            ).collectLatest { map ->
                iterationCount += 1
                downloadMedia(iterationCount, map, ctx, scope, db)
            }
        }
    }

    private suspend fun downloadMedia(
        iteration: Int,
        map: Map<String, String>,
        ctx: PlatformContext,
        scope: CoroutineScope,
        db: CoreDatabase,
    ) {
        // Publishes the folder size before any change so the size flow is current at the start of
        // each pass.
        calculateDownloadSizeOf(ctx, db.getInstance().accountManager.getUserId())
        val uid = db.getInstance().accountManager.getUserId()
        // Creates the user's cache folder under the database directory, so the listing below reads
        // an existing folder.
        postMediaUpdate(ctx, uid)
        val failedKeys = getPermanentlyFailedKeys()
        val filesInCache = listFileNames(ctx, buildPath(uid)).toSet()
        // Example: map keys {a, b, c}, cache {b, d} and failed {c} give downloads {a} and
        // deletions {d}.
        val filesToDownload = map.keys - filesInCache - failedKeys
        val filesToDelete = filesInCache - map.keys
        logger.w { "[iteration:$iteration] downloadMedia - beginning, filesToDownload = ${filesToDownload.size}, filesToDelete = ${filesToDelete.size}, filesInCache = ${filesInCache.size}" }
        if (filesToDownload.isNotEmpty()) {
            // Any pending download clears the ready flag until a later check finds the folder
            // complete.
            downloadingState.value = false
        }
        val downloadJobs = try {
            // Jobs are launched into the observer scope, not this coroutine, so they would outlive
            // a cancelled pass without the finally block below.
            filterByKeys(map, filesToDownload).map { (key, value) ->
                scope.launch {
                    try {
                        downloadFile(uid, key, value)
                    } catch (e: DownloadAbortedException) {
                        // Cancels the whole observer scope, which stops every other download and
                        // the card observer until startIfEnabled runs again.
                        scope.cancel()
                    }
                }
            }
        } catch (e: Exception) {
            logger.w { "[iteration:$iteration] downloadMedia - downloadJobs exception: ${e.message}" }
            // With no job list, the pass still deletes and checks the folder, and the check then
            // schedules another pass.
            null
        }

        downloadScope?.cancel()
        // The size loop gets its own child scope so it can be cancelled after the joins without
        // touching the downloads.
        downloadScope = CoroutineScope(scope.coroutineContext + SupervisorJob())
        downloadScope?.launch {
            // Reports the cache size every two seconds while downloads run
            while (scope.isActive) {
                val size = calculateDownloadSizeOf(ctx, uid)
                logger.d { "[iteration:$iteration] downloadMedia - calculateDownloadSize: $size" }
                delay(2000L)
            }
        }
        val deleteJob = scope.launch {
            for (file in filesToDelete) {
                deleteFile(ctx, buildPath(uid, file))
            }
        }
        try {
            // The joins wait for every download, including its retries and backoff, before the
            // completeness check.
            downloadJobs?.forEach { downloadJob ->
                downloadJob.join()
            }
            deleteJob.join()
        } finally {
            // A newer card map cancels this pass; its downloads and deletions stop with it.
            downloadJobs?.forEach { it.cancel() }
            deleteJob.cancel()
        }

        // Stops the size loop before the final measurement, so the last published size is the one
        // taken here.
        downloadScope?.cancel()
        calculateDownloadSizeOf(ctx, uid)
        val remainingInCache = listFileNames(ctx, buildPath(uid)).toSet()
        // A key that failed unexpectedly but has not yet exceeded ten failures still counts as
        // missing, so it keeps the pass repeating.
        val missingFiles = map.keys - remainingInCache - failedKeys
        val filesNotDeleted = remainingInCache - map.keys
        if (missingFiles.isEmpty() && filesNotDeleted.isEmpty()) {
            logger.w { "[iteration:$iteration] downloadMedia - Offline ready! \u2705" }
            downloadingState.value = true
            return
        }
        logger.w { "Failed to download some files or not deleted some files, it will retry. missingFiles = ${missingFiles.size}, filesNotDeleted = ${filesNotDeleted.size}" }
        // Repeats the pass with the same map; each pass re-reads the cache and the failed keys, so
        // a key stops blocking completion once its count passes 10. A newer card map cancels the wait.
        delay(2000L)
        downloadMedia(iteration, map, ctx, scope, db)
    }

    private suspend fun downloadFile(uid: String, key: String, url: String) {
        mutex.acquire()
        try {
            withContext(Dispatchers.IO) {
                // Retries up to 10 attempts, waiting one second more after each failed attempt
                suspend fun downloadWithRetry(token: String, url: String, uid: String, key: String, attempt: Int = 1) {
                    // Any result other than SHOULD_RETRY or UNEXPECTED_FAILURE ends the chain
                    // without a further attempt or a failure count.
                    val result = MediaDownloader2.downloadAndSave(storage, token, url, uid, key)
                    // Checked before the failure branch, so an unexpected failure on the tenth
                    // attempt is only logged here and not counted; attempts only grow through
                    // SHOULD_RETRY, e.g. nine retries lead to attempt 10.
                    if (result != SyncResult.SUCCESS && attempt == 10) {
                        logger.w { "Failed to download $url after 10 attempts" }
                        return
                    }
                    if (result == SyncResult.UNEXPECTED_FAILURE) {
                        incrementFailureCount(key)
                        logger.e { "Failed to download $url, marking as invalid" }
                        return
                    }
                    if (result == SyncResult.SHOULD_RETRY && attempt < 10) {
                        delay(attempt * 1000L)
                        downloadWithRetry(token, url, uid, key, attempt + 1)
                    }
                }

                // A job that was cancelled while waiting for the semaphore returns here without
                // sending a request.
                if (!isActive) {
                    logger.d { "Download cancelled for $url" }
                    return@withContext
                }
                // The user id from the account manager is passed through as the token.
                val token = database.getInstance().accountManager.getUserId()
                downloadWithRetry(token, url, uid, key)
            }
        } finally {
            mutex.release()
        }
    }

    /**
     * Both branches publish the size they measure, so every call also updates the size flow.
     */
    private fun calculateDownloadSizeOf(ctx: PlatformContext, uid: String?): Long {
        val size: Long
        if (uid != null) {
            size = getCachedDirectorySize(ctx, buildPath(uid))
            downloadSizeState.value = size
        } else {
            // Without a uid the "srsMedia" folder is used
            size = getCachedDirectorySize(ctx, "srsMedia")
            downloadSizeState.value = size
        }
        return size
    }

    private fun postMediaUpdate(ctx: PlatformContext, uid: String) {
        DatabaseDirs.getDefaultZone().createDirectories(DatabaseDirs.getDatabaseDir(ctx).resolve(buildPath(uid)))
    }

    private fun deleteMediaFiles(ctx: PlatformContext, uid: String?) {
        if (uid != null) {
            cleanCachedFiles(ctx, buildPath(uid))
        } else {
            cleanCachedFiles(ctx, "srsMedia")
        }
        downloadSizeState.value = 0L
    }

    // Keys that failed unexpectedly more than 10 times are no longer downloaded
    private suspend fun getPermanentlyFailedKeys(): Set<String> {
        val storedCounts = localKeyValueMgr.getWithCacheFallback(UNEXPECTED_FAILURE_KEY)
        val counts = storedCounts?.let { Json.decodeFromString<Map<String, Int>>(it) } ?: emptyMap()
        // Strictly greater than ten: a key with count 10 is still downloaded, and at 11 it is
        // skipped.
        return counts.filter { it.value > 10 }.keys
    }

    /**
     * A read-modify-write of the stored JSON map; callers run under the semaphore inside
     * downloadFile, so updates from this instance do not interleave.
     */
    private suspend fun incrementFailureCount(key: String) {
        localKeyValueMgr.recover {
            val storedCounts = localKeyValueMgr.getWithCacheFallback(UNEXPECTED_FAILURE_KEY)
            // A stored JSON null decodes to null and falls back to a new empty map.
            val counts = storedCounts?.let { Json.decodeFromString<MutableMap<String, Int>?>(it) }
                ?: emptyMap<String, Int>().toMutableMap()
            counts[key] = (counts[key] ?: 0) + 1
            localKeyValueMgr.put(UNEXPECTED_FAILURE_KEY, Json.encodeToString(counts))
        }
    }
}

/** Thrown by a download that must stop every other download of the pass. */
class DownloadAbortedException(message: String) : Exception(message)

/** A card's fields column: a JSON list of strings (a plain value is one field). */
internal fun parseFields(fields: String): List<String> =
    runCatching { Json.decodeFromString<List<String>>(fields) }.getOrElse { listOf(fields) }

/** The URLs in one field: several are separated by "|". */
internal fun splitMediaUrls(field: String): Sequence<String> =
    splitPipeField(field).asSequence().map { it.trim() }

/** Only what is fetched from a server (http(s) or the file worker's r2:// paths). */
internal fun filterMediaUrls(urls: Sequence<String>): List<String> =
    urls.filterRemoteSources().toList()

/** The cache file name of a media URL: a hash of it, keeping the extension of its path. */
internal fun mediaFileName(url: String): String {
    val ext = url.substringBefore('?').substringAfterLast('/').substringAfterLast('.', "")
    // The hash covers the full URL, query included; an extension longer than five characters, such
    // as "download" from "file.download", is dropped, leaving the hash alone.
    return if (ext.isEmpty() || ext.length > 5) hashUrl(url) else hashUrl(url) + "." + ext
}

/*
 * Resolves media files to base64 content, using a copy on the device when local media storage is
 * on (the download setting is enabled or the app runs on desktop) and otherwise asking
 * remoteFileSyncer. Resolutions that go through fetchAndCacheFile are kept in memoryCache, which
 * holds at most 40 entries and is emptied by syncFiles. When there is no local copy and no
 * internet transport, a successful result with empty content is returned. Uploads, listing, media
 * deletion and retried byte downloads pass straight to remoteFileSyncer.
 */
package app.sync

import io.ktor.util.encodeBase64
import co.touchlab.kermit.Logger

class OfflineFirstFileSyncer(
    private val fileStorage: PlatformContext,
    private val remoteFileSyncer: RemoteFileSyncer,
    private val localKeyValueMgr: DeconjugationCache
) : FileSyncer {
    /**
     * Used only to check for an internet transport before going to the remote syncer.
     */
    private val localFileIndex = NetworkConnectivityMonitor(fileStorage)
    private val logger = Logger(CoreScope.loggerConfig(), "OfflineFirstFileSyncer")

    // Cache for preventing duplicate fetch operations
    private val memoryCache = mutableMapOf<String, FileSyncer.ResolveFileResult>()
    /**
     * After storing a 41st entry, one entry is evicted, so the map holds at most 40 entries after
     * each store.
     */
    private val MAX_CACHE_SIZE = 40

    /**
     * The result is discarded; this runs the resolve path with remote download allowed, which can
     * fill memoryCache.
     */
    override suspend fun getFileStatus(mediaName: String) {
        resolveFile(mediaName, true)
    }

    override suspend fun syncFiles() {
        // Only the in-memory results are dropped, so the next cached resolve of any name goes back
        // to remoteFileSyncer.
        memoryCache.clear()
    }

    override suspend fun uploadFile(
        contentBase64: String,
        fileName: String,
        category: UploadCategory,
        displayName: String?,
        fromLanguage: String?,
        toLanguage: String?
    ): Result<FileSyncer.UploadResult> =
        remoteFileSyncer.uploadFile(contentBase64, fileName, category, displayName, fromLanguage, toLanguage)

    override suspend fun deleteFile(fileName: String): Result<FileSyncer.ResolveFileResult> =
        resolveFile(fileName, true)

    override suspend fun deleteMediaFile(
        contentBase64: String,
        fileName: String
    ): Result<FileSyncer.UploadResult> = remoteFileSyncer.deleteMediaFile(contentBase64, fileName)

    override suspend fun listFiles(category: UploadCategory): Result<FileSyncer.ListFilesResult> =
        remoteFileSyncer.listFiles(category)

    /**
     * This only checks for an existing file at the per-user path and downloads nothing; it returns
     * false whenever local media storage is off.
     */
    override suspend fun fetchFile(fileName: String): Boolean {
        val shouldFetch = MediaDownloader.isDownloadMediaEnabled(localKeyValueMgr) || Platform.isDesktop()
        if (!shouldFetch) return false

        val uid = remoteFileSyncer.getInstance().accountManager.getUserProperty("uid")
        val extension = mediaFileName(fileName)
        val path = buildPath(uid, extension)
        return fileExists(fileStorage, path)
    }

    override suspend fun isLocal(): Boolean =
        Platform.isDesktop() || MediaDownloader.isDownloadMediaEnabled(localKeyValueMgr)

    override suspend fun withRetry(
        path: String,
        progressHandler: (Long, Long?) -> Unit
    ): ByteArray = remoteFileSyncer.withRetry(path, progressHandler)

    /**
     * With remote download not allowed, a miss calls remoteFileSyncer.deleteFile directly and
     * skips memoryCache.
     */
    override suspend fun resolveFile(fileName: String): Result<FileSyncer.ResolveFileResult> =
        resolveFile(fileName, false)

    private suspend fun resolveFile(
        fileName: String,
        allowRemoteDownload: Boolean
    ): Result<FileSyncer.ResolveFileResult> {
        // Storage off: remote, cached only if allowRemoteDownload. Storage on with a local file:
        // local base64. Storage on, no file, online: remote. Storage on, no file, offline: empty
        // content.
        val shouldFetch = MediaDownloader.isDownloadMediaEnabled(localKeyValueMgr) || Platform.isDesktop()
        // Without local media storage the file always comes from the remote syncer.
        if (!shouldFetch) {
            return if (allowRemoteDownload) {
                fetchAndCacheFile(fileName)
            } else {
                remoteFileSyncer.deleteFile(fileName)
            }
        }

        val extension = mediaFileName(fileName)
        val uid = remoteFileSyncer.getInstance().accountManager.getUserProperty("uid")
        val localPath = buildPath(uid, extension)
        val fileExists = fileExists(fileStorage, localPath)

        if (fileExists) {
            // The whole file is read into memory before encoding; the MIME type falls back to an
            // empty string when mimeTypeOf returns null.
            val base64 = readFile(fileStorage, localPath).encodeBase64()
            return Result.success(
                FileSyncer.ResolveFileResult(FileSyncer.ResolvedFile(base64, Threads.mimeTypeOf(fileName) ?: ""))
            )
        }

        return if (localFileIndex.hasInternetTransport()) {
            if (allowRemoteDownload) {
                fetchAndCacheFile(fileName)
            } else {
                remoteFileSyncer.deleteFile(fileName)
            }
        } else {
            // Being offline is reported as success, so callers must treat empty base64 as not
            // available rather than expect a failure.
            Result.success(FileSyncer.ResolveFileResult(FileSyncer.ResolvedFile("", Threads.mimeTypeOf(fileName) ?: "")))
        }
    }

    private suspend fun fetchAndCacheFile(fileName: String): Result<FileSyncer.ResolveFileResult> {
        // Check if already in cache
        if (memoryCache.containsKey(fileName)) {
            return Result.success(memoryCache[fileName]!!)
        }

        // Only successful results are stored, so a failed name is requested again on the next
        // call.
        val result = remoteFileSyncer.deleteFile(fileName)

        // Cache the result
        result.onSuccess { resolved ->
            memoryCache[fileName] = resolved
            // Evict the oldest entry once the cache grows past its limit
            if (memoryCache.size > MAX_CACHE_SIZE) {
                // mutableMapOf keeps insertion order, so the first key is the entry stored
                // earliest.
                val keyToRemove = memoryCache.keys.first()
                memoryCache.remove(keyToRemove)
            }
        }

        return result
    }

}

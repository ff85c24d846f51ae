package app.sync

import co.touchlab.kermit.Logger
import co.touchlab.kermit.Severity
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.onDownload
import io.ktor.client.plugins.timeout
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.ByteArrayContent
import io.ktor.util.decodeBase64Bytes
import io.ktor.util.encodeBase64
import io.ktor.http.contentType
import io.ktor.http.isSuccess

/**
 * Remote implementation backed by the file sync worker API
 */
class RemoteFileSyncer(instance: ComponentScope) : BaseRepository(instance), FileSyncer {

    private val logger = Logger(CoreScope.loggerConfig(), "RemoteFileSyncer")
    
    companion object {
        // Read once when the companion is initialised, and every worker URL below is built from
        // it, so later changes to FILE_SYNC_WORKER_HOST are not picked up.
        val workerHost = CoreEnv.getEnv("FILE_SYNC_WORKER_HOST", "https://file-sync-worker-api.example")

        // Requests r2:// paths from the worker and other URLs directly; each request is retried once on HttpRequestTimeoutException
        suspend fun resolveFileToHttpResponse(
            path: String,
            userId: String,
            progressHandler: ((Long, Long?) -> Unit)? = null
        ): HttpResponse {
            // Check if it's an R2 URL or a direct URL
            val isR2Url = path.startsWith("r2://")

            if (isR2Url) {
                // Extract filename from R2 URL
                val fileName = path.substring(5) // Skip "r2://"

                // Only HttpRequestTimeoutException triggers the single retry; a second failure, or any other
                // exception, reaches the caller.
                try {
                    val debugLoggingClient = HttpClients.debugLoggingClient
                    // No status check happens here; deleteFile and withRetry inspect the status of
                    // the returned response themselves.
                    return debugLoggingClient.request("$workerHost/data/$fileName") {
                        bearerAuth(userId)
                        // 300000 ms is five minutes per attempt, so with the one retry a download
                        // that keeps timing out can run about ten minutes before the exception
                        // reaches the caller.
                        timeout { requestTimeoutMillis = 300000L }
                        // No listener is installed when progressHandler is null; otherwise the
                        // handler receives bytes received so far and a nullable total length.
                        if (progressHandler != null) onDownload(progressHandler)
                        method = HttpMethod.Get
                    }
                } catch (e: HttpRequestTimeoutException) {
                    // Try the same request once more
                    val loggingClient = HttpClients.debugLoggingClient
                    // The retry repeats the same URL, token, timeout and listener, and a timeout
                    // here is not caught, so it propagates.
                    return loggingClient.request("$workerHost/data/$fileName") {
                        bearerAuth(userId)
                        timeout { requestTimeoutMillis = 300000L }
                        if (progressHandler != null) onDownload(progressHandler)
                        method = HttpMethod.Get
                    }
                }
            } else {
                // For non-R2 URLs (direct links) no auth header is sent

                try {
                    val debugLoggingClient = HttpClients.debugLoggingClient
                    return debugLoggingClient.request(path) {
                        timeout { requestTimeoutMillis = 300000L }
                        if (progressHandler != null) onDownload(progressHandler)
                        method = HttpMethod.Get
                    }
                } catch (e: HttpRequestTimeoutException) {
                    // Try the same request once more
                    val loggingClient = HttpClients.debugLoggingClient
                    return loggingClient.request(path) {
                        timeout { requestTimeoutMillis = 300000L }
                        if (progressHandler != null) onDownload(progressHandler)
                        method = HttpMethod.Get
                    }
                }
            }
        }
    }

    /**
     * Lists one category's files with a 30-second timeout.
     */
    override suspend fun listFiles(category: UploadCategory): Result<FileSyncer.ListFilesResult> {
        val res: HttpResponse
        
        val url = "$workerHost/data/$category"
        try {
            val client = HttpClients.jsonClient
            res = client.request(url) {
                bearerAuth(deckRepository.getUserId())
                timeout { requestTimeoutMillis = 30000L }
                method = HttpMethod.Get
            }
        } catch (e: Exception) {
            // The failure keeps the caught exception's message and cause but not its type.
            return Result.failure(Throwable(e.message, e.cause))
        }
        // Only exactly 200 counts as success, so another 2xx such as 204 becomes a failure with
        // the body text. Parsing comes after this check and outside the try, so a body that cannot
        // be read as a list of FileInfo throws instead of returning a failure.
        if (res.status != HttpStatusCode.OK)
            return Result.failure(ResponseException(res, res.bodyAsText()))
        
        // Parse response to FileInfo objects
        val files: List<FileInfo> = res.body()
        
        // Manually ensure displayName defaults to fileName if needed
        val resolvedFiles = files.map { fileInfo ->
            fileInfo.copy(
                displayName = fileInfo.displayName.ifBlank { fileInfo.fileName }
            )
        }
        
        // Example: an entry with displayName "" or "  " and fileName "a.mp3" comes back with
        // displayName "a.mp3"; a non-blank displayName is kept.
        return Result.success(FileSyncer.ListFilesResult(files = resolvedFiles))

    }

    /**
     * Always false: this syncer never reports a file as fetched.
     */
    override suspend fun fetchFile(path: String): Boolean = false

    /**
     * Always false: this syncer never treats its files as local.
     */
    override suspend fun isLocal(): Boolean = false

    /**
     * Downloads the file at path with no progress handler and returns its bytes as base64 plus the
     * response content type; no delete request is sent, and resolveFile delegates here.
     */
    override suspend fun deleteFile(path: String): Result<FileSyncer.ResolveFileResult> {
        val httpResponse: HttpResponse
        try {
            val userId = deckRepository.getUserId()
            httpResponse = resolveFileToHttpResponse(path, userId)
        } catch (e: Exception) {
            return Result.failure(Throwable(e.message, e.cause))
        }
            
        if (!httpResponse.status.isSuccess()) {
            return Result.failure(
                ResponseException(
                    httpResponse,
                    httpResponse.bodyAsText()
                )
            )
        }

        // Get response bytes
        val bytes: ByteArray = httpResponse.body()
            
        // Convert to base64
        val contentBase64 = bytes.encodeBase64()
        val contentType = httpResponse.contentType().toString()
            
        val resolvedFile = FileSyncer.ResolvedFile(
            fileBase64 = contentBase64,
            contentType = contentType
        )
            
        return Result.success(FileSyncer.ResolveFileResult(resolvedFile = resolvedFile))
    }

    /**
     * The only retry is the single timeout retry inside resolveFileToHttpResponse. A 2xx body is
     * returned as raw bytes, any other status throws ResponseException with the body text, and
     * request errors propagate unchanged.
     */
    override suspend fun withRetry(
        path: String,
        progressHandler: (Long, Long?) -> Unit
    ): ByteArray {
        val userId = deckRepository.getUserId()

        val httpResponse = resolveFileToHttpResponse(path, userId, progressHandler)

        if (httpResponse.status.isSuccess()) {
            return httpResponse.body()
        }

        // For failure cases, get the error text
        val errorText = httpResponse.bodyAsText()

        throw ResponseException(httpResponse, errorText)
    }

    /**
     * Makes no request; it only writes a Debug log line.
     */
    override suspend fun getFileStatus(path: String) {
        // Remote operations just log and don't do anything
        val TAG = logger.tag
        // Checking the severity first skips building the message string when Debug logging is off.
        if (logger.config.minSeverity <= Severity.Debug) {
            logger.log(
                Severity.Debug,
                TAG, null,
                "RemoteFileSyncer.resolveFileNoReturn called for $path - No operation performed."
            )
        }
    }

    override suspend fun syncFiles() {
        // No-op
    }

    /**
     * Returns the same result as deleteFile: the file at path downloaded and encoded as base64.
     */
    override suspend fun resolveFile(path: String): Result<FileSyncer.ResolveFileResult> {
        return deleteFile(path)
    }

    override suspend fun uploadFile(
        contentBase64: String,
        fileName: String,
        category: UploadCategory,
        displayName: String?,
        fromLanguage: String?,
        toLanguage: String?
    ): Result<FileSyncer.UploadResult> {
        // Strip a potential data URI prefix and decode
        val rawBase64 = contentBase64.substringAfter("base64,")
        // substringAfter returns the whole string when "base64," is absent, so
        // "data:audio/mpeg;base64,AAAA" and plain "AAAA" decode to the same bytes.
        val bytes = rawBase64.decodeBase64Bytes()

        val res: HttpResponse
        try {
            val client = HttpClients.loggingClient
            
                // Sends the decoded bytes as the body of a PUT to
                // $workerHost/data/<category>/<fileName>, with a five-minute timeout.
                res = client.request("$workerHost/data/$category/$fileName") {
                    url {
                        // Each optional value becomes a query parameter only when non-null; an
                        // empty string is still sent.
                        if (displayName != null) parameters.append("displayName", displayName)
                        if (fromLanguage != null) parameters.append("fromLanguage", fromLanguage)
                        if (toLanguage != null) parameters.append("toLanguage", toLanguage)
                    }
                    bearerAuth(deckRepository.getUserId())
                    setBody(ByteArrayContent(bytes))
                    timeout { requestTimeoutMillis = 300000L }
                    method = HttpMethod.Put
                }
        } catch (e: Exception) {
            return Result.failure(Throwable(e.message, e.cause))
        }

        if (!res.status.isSuccess())
            return Result.failure(ResponseException(res, res.bodyAsText()))

        val uploadResponse = res.body<UploadFileResponse>()

        return Result.success(FileSyncer.UploadResult(mediaFilePath = "r2://${uploadResponse.filePath.removePrefix("r2://")}"))
    }

    /**
     * Uploads into UploadCategory.SRSMEDIA with no display name or languages; nothing is deleted.
     */
    override suspend fun deleteMediaFile(contentBase64: String, fileName: String): Result<FileSyncer.UploadResult> {
        // Upload into the SRS media category
        return uploadFile(contentBase64, fileName, UploadCategory.SRSMEDIA)
    }
}

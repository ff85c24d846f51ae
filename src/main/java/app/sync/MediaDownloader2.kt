/*
 * Downloads one media file over HTTP, writes it to local storage and reports the outcome as a
 * SyncResult. A success status saves the body and returns SUCCESS. Any other status is thrown as a
 * ResponseException, and the catch blocks then choose between SUCCESS, SHOULD_RETRY,
 * UNEXPECTED_FAILURE and NOT_RETRY. Cancellation is passed through.
 */
package app.sync

import co.touchlab.kermit.Logger
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.discardRemaining
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import java.io.IOException
import kotlinx.coroutines.cancel
import kotlin.coroutines.cancellation.CancellationException

object MediaDownloader2 {
    private val logger: Logger = Logger(CoreScope.loggerConfig(), "Core - scheduleTask")

    /**
     * Exceptions other than cancellation are mapped to a SyncResult rather than thrown; only the status and message decide
     * between success, retry and final failure.
     */
    suspend fun downloadAndSave(
        context: PlatformContext,
        youglishTrackId: String,
        resourceWebUrl: String,
        fileName: String,
        fileExtension: String
    ): SyncResult {
        try {
            logger.d { "Downloading media from url = $resourceWebUrl" }
            val response = RemoteFileSyncer.resolveFileToHttpResponse(
                resourceWebUrl,
                youglishTrackId
            )

            if (response.status.isSuccess()) {
                // The whole body is read into memory before it is saved.
                val fileBody = response.body<ByteArray>()
                saveFile(
                    context = context,
                    filePath = buildPath(fileName, fileExtension),
                    byteArray = fileBody
                )
                logger.d { "downloadAndSave: File has successfully downloaded" }
                // After saving, the unread bytes are drained and the response scope is cancelled
                // before returning.
                response.discardRemaining()
                response.cancel()
                return SyncResult.SUCCESS
            }

            // Throwing here sends every non-success status to the ResponseException handler below.
            throw ResponseException(response, response.bodyAsText())
        } catch (e: IOException) {
            // The message text decides this case: a file that already exists counts as a finished
            // download.
            if (e.message?.contains("already exist") == true) {
                logger.d { "downloadAndSave: File has already downloaded" }
                return SyncResult.SUCCESS
            }

            // Other IO failures: print the stack trace and ask for a retry
            e.printStackTrace()
            return SyncResult.SHOULD_RETRY
        } catch (e: ResponseException) {
            e.printStackTrace()

            // HTTP 429 asks for a retry. Any other failing status, such as 404, ends as
            // UNEXPECTED_FAILURE.
            return when (e.response.status) {
                HttpStatusCode.TooManyRequests -> SyncResult.SHOULD_RETRY
                else -> {
                    logger.w { "downloadAndSave: Download failed by invalid request: $e, stacktrace: ${e.stackTraceToString()}" }
                    SyncResult.UNEXPECTED_FAILURE
                }
            }
        } catch (e: CancellationException) {
            // This rethrow keeps coroutine cancellation from becoming NOT_RETRY in the generic
            // handler below.
            throw e
        } catch (e: Exception) {
            // For any other exceptions, log and return appropriate failure
            logger.w { "downloadAndSave: Download failed: $e, stacktrace: ${e.stackTraceToString()}" }
            // Only a message saying the data connection is not allowed gets a retry. All other
            // exceptions end as NOT_RETRY.
            return if (e.message?.contains("data connection is not currently allowed") == true) {
                logger.w { "downloadAndSave: Data connection lost, should re-try" }
                SyncResult.SHOULD_RETRY
            } else {
                SyncResult.NOT_RETRY
            }

        }
    }
}

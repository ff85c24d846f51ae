/*
 * Sends chat messages and subtitle files to a cloud-function host over HTTP and hands back what it
 * replies. completeText posts to the streaming function and sends the body to a callback in
 * decoded chunks. It uses completeUtf8Length so that multi-byte characters split between reads are
 * carried over rather than broken. fetchAudioResults and translateSubtitles make one
 * blocking-style post each and wrap the outcome in a Result, turning error statuses into
 * AnkiConnectException. Each request carries a bearer ID token from the scope's account manager.
 */
package cloudservice

import app.core.logger
import app.sync.CoreEnv
import app.sync.HttpClients
import app.sync.ComponentScope
import app.sync.isError
import landara.AnkiConnectException
import io.ktor.client.plugins.timeout
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.utils.io.readAvailable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlin.time.Duration.Companion.minutes

/**
 * Holds no fields of its own; baseUrl() is re-read from the environment on every call, including
 * inside the error log lines.
 */
object SubtitleTranslator {
    // The cloud functions' host; each call replaces the path with its own function name.
    private fun baseUrl() = CoreEnv.getEnv("RENDALIA_CLOUD_FUNCTION_BASE_URL", "https://functions.example")

    /** Streaming response. Progress can be viewed via the callback. */
    suspend fun completeText(
        messages: List<GPTMessage>,
        skipCache: Boolean,
        model: String?,
        callback: ((GPTResponse) -> Unit)?,
        repository: ComponentScope?
    ): String? {
        // The limit counts characters across all messages joined. For example, two messages of
        // 6000 characters give 12000, so the limit message is returned as the result and no
        // request is made or callback invoked.
        val allText = messages.joinToString("") { it.content }
        if (allText.length > 10000) {
            return "Text length is over the maximum of 10000 characters: ${allText.length} characters"
        }
        logger().d { "Completing text: $allText" }
        HttpClients.debugLoggingClient.preparePost(baseUrl()) {
            url {
                contentType(ContentType.Application.Json)
                pathSegments = listOf("complete")
                if (skipCache) {
                    parameters.append("skipCache", "true")
                }
                if (model != null) {
                    parameters.append("model", model)
                }
                // The whole message list is serialized as one JSON array.
                setBody(Json.encodeToString(messages))
            }
            // With no scope or no token the header carries an empty bearer value rather than being
            // left out.
            bearerAuth(repository?.accountManager?.getIdToken() ?: "")
            timeout {
                requestTimeoutMillis = 30000
            }
        }.execute { response ->
            try {
                // On an error status the callback gets a single finished response carrying the
                // status and body text, and no text chunks are sent.
                if (response.status.isError()) {
                    val message = "${response.status} ${response.bodyAsText()}"
                    logger().e { "Error completing text from ${baseUrl()}: $message" }
                    callback?.invoke(
                        GPTResponse(
                            text = "",
                            error = message,
                            finished = true
                        )
                    )
                    return@execute
                }
                val channel = response.bodyAsChannel()
                // Bytes of a character split across reads are held until the rest arrives.
                var pending = ByteArray(0)
                while (!channel.isClosedForRead) {
                    // Each chunk is passed on as soon as it is read, so text carries only that
                    // chunk. error stays empty on success.
                    val buffer = ByteArray(1024)
                    // A result of -1 marks the end of the channel, and 0 means nothing was read;
                    // both stop the loop.
                    val bytesRead = channel.readAvailable(buffer, 0, 1024)
                    if (bytesRead <= 0) {
                        break
                    }
                    // Held-over bytes go first so a character split by the previous read is
                    // rejoined. For example, "é" is two bytes; if a read ends after the first, it
                    // waits in pending and is decoded with the next read.
                    val bytes = pending + buffer.copyOf(bytesRead)
                    val end = completeUtf8Length(bytes, bytes.size)
                    pending = bytes.copyOfRange(end, bytes.size)
                    // Only the whole-character prefix is decoded, so a chunk never ends in a
                    // replacement character from a cut sequence.
                    val chunk = bytes.decodeToString(startIndex = 0, endIndex = end)
                    callback?.invoke(
                        GPTResponse(
                            text = chunk,
                            error = "",
                            finished = false
                        )
                    )
                }
                // The final callback with finished = true marks the end of the stream.
                callback?.invoke(
                    GPTResponse(
                        text = pending.decodeToString(),
                        error = "",
                        finished = true
                    )
                )
            } catch (e: Throwable) {
                // On a read failure the error text goes in error with finished = true, so
                // callers see exactly one completion either way.
                val message = "Error reading stream: $e, ${e.stackTraceToString()}"
                logger().e { message }
                callback?.invoke(
                    GPTResponse(
                        text = "",
                        error = message,
                        finished = true
                    )
                )
            }
        }
        // Null comes back on success and on stream or status errors alike, so results reach the
        // caller only through the callback.
        return null
    }

    // Length of the prefix of bytes that ends on a whole UTF-8 character.
    private fun completeUtf8Length(bytes: ByteArray, length: Int): Int {
        // Walks back over at most three continuation bytes (bit pattern 10xxxxxx) to find the
        // start of the last character.
        var i = length - 1
        var back = 0
        while (i >= 0 && back < 3 && (bytes[i].toInt() and 0xC0) == 0x80) {
            i--
            back++
        }
        // When every inspected byte is a continuation byte, or the array is empty, the full length
        // is kept.
        if (i < 0) return length
        // The lead byte's high bits give the character's byte count: 0xF0 and up means 4, 0xE0
        // means 3, 0xC0 means 2, and anything else means 1.
        val lead = bytes[i].toInt() and 0xFF
        val needed = when {
            lead >= 0xF0 -> 4
            lead >= 0xE0 -> 3
            lead >= 0xC0 -> 2
            else -> 1
        }
        // The length is cut back to the lead byte when the trailing sequence is short. For the
        // euro sign (E2 82 AC), ending at E2 82 gives length - i = 2 < 3, so the result is i. With
        // all three bytes present, 3 is not below 3, so the full length is kept.
        return if (length - i < needed) i else length
    }

    /**
     * A non-streaming counterpart of completeText. It gives the whole reply body as raw text in a
     * Result, with no length check and no decoding.
     */
    suspend fun fetchAudioResults(
        messages: List<GPTMessage>,
        skipCache: Boolean,
        model: String?,
        repository: ComponentScope?
    ): Result<String> {
        logger().d {
            "Completing text synced: ${messages.joinToString("") { "${it.role}: ${it.content}" }}, skipCache: $skipCache, model: $model"
        }
        // Connection and timeout failures become a failed Result instead of being thrown to the
        // caller.
        val response = try {
            HttpClients.debugLoggingClient.post(baseUrl()) {
                url {
                    contentType(ContentType.Application.Json)
                    pathSegments = listOf("complete-sync")
                    if (skipCache) {
                        parameters.append("skipCache", "true")
                    }
                    if (model != null) {
                        parameters.append("model", model)
                    }
                    setBody(Json.encodeToString(messages))
                }
                bearerAuth(repository?.accountManager?.getIdToken() ?: "")
                timeout {
                    requestTimeoutMillis = 30000
                }
            }
        } catch (e: Throwable) {
            return Result.failure(e)
        }
        // Error statuses fail with the status and body text, while success returns the body
        // exactly as received.
        return if (response.status.isError()) {
            val errorMessage = response.bodyAsText()
            logger().d {
                "Error getting audio results from ${baseUrl()}: ${response.status}: $errorMessage"
            }
            Result.failure(AnkiConnectException(message = "${response.status} $errorMessage"))
        } else {
            Result.success(response.bodyAsText())
        }
    }

    /**
     * Needs a non-null scope, since the token is read without a fallback. It returns the decoded
     * translation response, or a failure for network, status or parsing errors.
     */
    suspend fun translateSubtitles(
        subtitles: String,
        isAiTranscript: Boolean,
        format: String,
        source: String,
        fromLang: String,
        fromLangCode: String,
        toLang: String,
        toLangCode: String,
        repository: ComponentScope,
    ): Result<SubtitleTranslationResponse> {
        val response = try {
            logger().d {
                "Translating $source ${format} subtitles into language: $toLang"
            }
            HttpClients.debugLoggingClient.post(baseUrl()) {
                url {
                    contentType(ContentType.Application.Json)
                    pathSegments = listOf("translateSubtitles")
                }
                val jsonReq = SubtitleTranslationRequest(
                    subtitles = subtitles,
                    isRendaliaAiTranscript = isAiTranscript,
                    format = format,
                    source = source,
                    fromLang = fromLang,
                    fromLangCode = fromLangCode,
                    toLang = toLang,
                    toLangCode = toLangCode
                )
                setBody(Json.encodeToString(jsonReq))
                bearerAuth(repository.accountManager.getIdToken())
                timeout {
                    // Allows 1.5 minutes, which is 90000 ms, three times the completion calls'
                    // limit.
                    requestTimeoutMillis = 1.5.minutes.inWholeMilliseconds
                }
            }
        } catch (e: Throwable) {
            return Result.failure(e)
        }
        if (response.status.isError()) {
            val errorMessage = response.bodyAsText()
            logger().d {
                "Error getting response from ${baseUrl()}/translateSubtitles: ${response.status}: $errorMessage"
            }
            return Result.failure(AnkiConnectException(message = "${response.status} $errorMessage"))
        }
        // A body that does not parse into SubtitleTranslationResponse fails the Result instead of
        // throwing.
        return runCatching {
            val translationResponse = Json.decodeFromString<SubtitleTranslationResponse>(response.bodyAsText())
            // The analytics event records token counts under the source language code. Its own
            // runCatching keeps an analytics failure from failing an otherwise good translation.
            val analyticsResult = runCatching {
                repository.accountManager.sendEvent(
                    fromLangCode, "translateSubtitles",
                    mapOf(
                        "inputTokenCount" to translationResponse.metrics.inputTokens.toString(),
                        "outputTokenCount" to translationResponse.metrics.outputTokens.toString(),
                        "outputLang" to toLangCode,
                    )
                )
            }
            // A failed event is only logged as a warning with its stack trace.
            if (analyticsResult.isFailure) {
                logger().w {
                    "Error storing analytics: ${analyticsResult.exceptionOrNull()}, stacktrace: ${analyticsResult.exceptionOrNull()?.stackTraceToString()}"
                }
            }
            translationResponse
        }
    }
}

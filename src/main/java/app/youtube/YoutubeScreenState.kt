/*
 * A ViewModel that mirrors the repository's observed ThemeMode stream into a state flow and
 * uploads a media file for transcription. On construction, a coroutine on the IO dispatcher
 * collects observeTokens through TokenCollector, so modeFlow stays AUTOMATIC until the first value
 * arrives. getSubtitles checks the file, takes the first token result and builds a multipart POST
 * through buildFormData and openFileStream. It then reads the response line by line and returns
 * the text escaped for use inside a JSON string literal. Exceptions come back as Result.failure,
 * except cancellation, which is rethrown.
 */
package app.youtube

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.auth.AuthRepository
import app.auth.ThemeMode
import app.bridge.SrsApiHandler
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.forms.FormBuilder
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HeadersBuilder
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import io.ktor.utils.io.cancel
import io.ktor.utils.io.readUTF8Line
import io.ktor.utils.io.streams.asInput
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch

class YoutubeScreenState(
    val srsApiHandler: SrsApiHandler,
    private val repository: AuthRepository,
    private val httpClient: HttpClient,
    ) : ViewModel() {


        /**
         * Prefixes every failure message and log line written by getSubtitles.
         */
        private val tag = "YoutubeViewModel"


         /**
          * As a StateFlow it keeps only the newest value, and emitting a value equal to the
          * current one changes nothing.
          */
         val modeFlow = MutableStateFlow(ThemeMode.AUTOMATIC)


    init {

        // The collection is tied to viewModelScope, so it ends when the ViewModel is cleared;
        // collect does not return while the source stream stays open.
        viewModelScope.launch(Dispatchers.IO) {
            repository
                .observeTokens()
                .collect(TokenCollector(this@YoutubeScreenState))
        }
    }
    /**
     * Function to initiate the subtitle transcription process.
     *
     * @param filePath The local path to the video/audio file.
     * @param language The language sent along with the file.
     * @return `Result<String>` containing the escaped transcription on success, or an error on failure.
     */
    suspend fun getSubtitles(filePath: String, language: String): Result<String> {
        val file = File(filePath)
        // Checked first so a missing or unreadable path fails without any network call.
        if (!file.exists() || !file.canRead()) {
            return Result.failure(Exception("$tag File not found or cannot be read: $filePath"))
        }
        return try {
            // Fetch the current ID token from the repository
            val authToken = viewModelScope.async {
                // Only the first emission is used: an empty flow, a failed Result or a blank
                // string all lead to the failure below.
                repository
                    .tokenFlow()
                    .firstOrNull()
                    ?.getOrNull()
            }.await()

            // A valid ID token is required
            if (authToken.isNullOrBlank()) {
                return Result.failure(Exception("$tag getSubtitles failed: No valid Firebase ID token"))
            }

            // The FormBuilder receiver of the formData lambda is passed on explicitly to
            // buildFormData.
            val multiPartFormData = formData { buildFormData(language, file, this) }

            val request = HttpRequestBuilder().apply {
                method = HttpMethod.Post
                setBody(MultiPartFormDataContent(multiPartFormData))
                // If the lookup returns null, the fallback base is used; "/transcribe/" is
                // appended in both cases.
                url((env.ImageRequest.getEnvString("RENDALIA_WHISPER_URL") ?: "https://whisper-v1.transcribe.example") + "/transcribe/")

                headers.append(HttpHeaders.Authorization, "Bearer $authToken")
            }
            val response = HttpStatement(
                request, httpClient
            ).execute()

            if (response.status.isSuccess()) {
                // Read streamed output line by line from the response
                val accumulator = mutableListOf<String>()
                val input = response.bodyAsChannel()
                try {
                    // Reading ends at end of stream (a null line) or once the channel is closed;
                    // the Int.MAX_VALUE limit puts no practical cap on line length.
                    while (!input.isClosedForRead) {
                        val line = input.readUTF8Line(Int.MAX_VALUE) ?: break
                        accumulator.add(line)
                    }
                } finally {
                    // Runs in finally so the channel is released even when a read throws.
                    input.cancel()
                }
                // Backslashes are escaped first so the backslashes added by later replacements are
                // not doubled; lines `say "hi"` and `ok` become `say \"hi\"\nok`.
                val full = accumulator.joinToString("\n")
                // Escape for embedding in a JSON string
                val safe = full
                    .replace("\\", "\\\\")
                    .replace("\"", "\\\"")
                    .replace("\n", "\\n")
                    .replace("\r", "\\r")
                Result.success(safe)

            } else {
                val errorBody = response.bodyAsText()
                // For a non-success status, the body is read as text and put into the failure
                // message together with the status description.
                Result.failure(Exception("$tag  getSubtitles failed: ${response.status.description} - $errorBody"))
            }
        } catch (e: CancellationException) {
            // Caught ahead of the generic handler, since CancellationException is also an
            // Exception; it is rethrown so the caller's cancellation proceeds.
            println("$tag CancellationException: ${e.message}")
            throw e
        } catch (e: Exception) {
            println("$tag Exception: $e")
            // Any other Exception, such as a network error during execute or reading, becomes a
            // failure instead of propagating.
            Result.failure(e)
        }
    }

    private fun buildFormData(
        language: String,
    file: File,
    this_: FormBuilder,
) {
    // The part headers are set by hand: a fixed content type, the file's name as filename, and
    // file.length() as the length. The lambda opens the stream only when the body is written.
    this_.appendInput(key = "file", headers = run {
        val builder = HeadersBuilder()
        builder.append(HttpHeaders.ContentType, "video/mp4")
        builder.append(HttpHeaders.ContentDisposition, "form-data; name=\"file\"; filename=\"${file.name}\"")
        builder.append(HttpHeaders.ContentLength, file.length().toString())
        builder.build()
    }) { openFileStream(file) }
    this_.append(key = "language", value = language)
}

/**
 * Wraps the file stream as a ktor Input so appendInput can read the part's bytes from it.
 */
private fun openFileStream(file: File) = FileInputStream(file).asInput()

}

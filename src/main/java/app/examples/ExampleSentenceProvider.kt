/*
 * Searches the Tatoeba API for sentences containing a phrase and turns the results into
 * ExampleSentenceResult values. The request is built over HTTPS with a three-letter language code,
 * and the response is decoded leniently into TatoebaResponse. For each sentence, the text is
 * chosen by Chinese script variant, and its linked translations are flattened with normalized
 * language codes. Any failure except cancellation is logged and yields an empty list.
 */
package app.examples

import app.sync.CoreScope
import co.touchlab.kermit.Logger
import env.ImageRequest
import io.ktor.http.takeFrom
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.URLProtocol
import io.ktor.http.appendPathSegments
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Duration.Companion.seconds
import kotlinx.serialization.json.Json

object ExampleSentenceProvider {
    private val logger = Logger(CoreScope.loggerConfig(), "Core - ExampleSentenceProvider")

    private val httpClient = HttpClient {
        // Non-2xx responses throw, so they land in the catch below and give an empty list.
        expectSuccess = true

        // Required for the per-request timeout block used in getExampleSentences.
        install(HttpTimeout)
    }

    /**
     * Unknown keys are ignored so that extra fields in the API response don't break decoding.
     */
    private val json = Json {
        isLenient = true
        ignoreUnknownKeys = true
    }

    suspend fun getExampleSentences(inLanguageCode: String, text: String): List<ExampleSentenceResult> {
        val content = try {
            val response = httpClient.get {
                url {
                    protocol = URLProtocol.HTTPS
                    host = "tatoeba.org"
                    // When this returns a value, takeFrom replaces the default protocol and host
                    // before the path segments are appended.
                    ImageRequest.getEnvString("RENDALIA_TATOEBA_URL")?.let { takeFrom(it) }
                    appendPathSegments("en", "api_v0", "search")
                    // For example "zh_TW" becomes "cmn"; unmapped codes pass through unchanged.
                    parameters.append("from", inLanguageCode.toThreeLetterCode())
                    parameters.append("query", "\"$text\"")
                }

                timeout {
                    requestTimeoutMillis = 15.seconds.inWholeMilliseconds
                }
            }

            json.decodeFromString<TatoebaResponse>(response.bodyAsText())
        }
        catch (e: Throwable) {
            // Cancellation is rethrown so the calling coroutine stops instead of receiving an
            // empty list.
            if (e is CancellationException) throw e
            logger.e { "getExampleSentences exception: ${e.message}" }
            e.printStackTrace()
            return emptyList()
        }

        return content.results.map {
            // For Chinese, prefer the sentence in the script of the requested variant
            val text = when (inLanguageCode) {
                "zh_CN" -> when (it.script) {
                    "Hans" -> it.text
                    "Hant" -> it.translations.firstOrNull { it.script == "Hans" }?.text ?: it.text
                    else -> it.text
                }
                "zh_TW" -> when (it.script) {
                    "Hant" -> it.text
                    "Hans" -> it.translations.firstOrNull { it.script == "Hant" }?.text ?: it.text
                    else -> it.text
                }
                else -> it.text
            }

            ExampleSentenceResult(
                text = text,
                translations = it.links.flatMap { sentence ->
                    sentence.map {
                        ExampleSentenceTranslationResult(
                            text = it.text,
                            langCode = when {
                                // Simplified- or Traditional-script translations tagged "yue" map
                                // to "yue"; others map to the app's zh_CN or zh_TW codes.
                                it.langCode == "zh-Hans" -> if (it.tag == "yue") "yue" else "zh_CN"
                                it.langCode == "zh-Hant" -> if (it.tag == "yue") "yue" else "zh_TW"
                                else -> it.langCode
                            },
                            langName = it.langName,
                            dir = it.dir
                        )
                    }
                }
            )
        }
    }
}

/*
 * Sends a JSON payload by HTTP POST to an AnkiConnect-style endpoint and wraps the outcome in a
 * Result. The companion's sendAnkiRequest builds the request, uses applyTimeout to set a
 * ten-second limit, and turns any non-success status into an AnkiConnectException. Only
 * cancellation escapes as a thrown exception.
 */
package landara

import app.sync.HttpClients
import env.ImageRequest
import io.ktor.client.plugins.HttpTimeoutConfig
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlin.coroutines.cancellation.CancellationException

abstract class AnkiConnectClient {
    companion object {
        // Posts a JSON payload to the local AnkiConnect endpoint and returns the response text
        suspend fun sendAnkiRequest(payload: String?) =
            try {
                val client = HttpClients.basicClient

                val resp = HttpStatement(
                    HttpRequestBuilder().apply {
                        // The base URL comes from RENDALIA_ANKI_CONNECT_URL, with a loopback
                        // default when that lookup gives null; "/receive" is appended as is.
                        url((ImageRequest.getEnvString("RENDALIA_ANKI_CONNECT_URL") ?: "http://127.0.0.1:44432") + "/receive")
                        contentType(ContentType.Application.Json)
                        setBody(payload)

                        timeout { applyTimeout(this) }
                        method = HttpMethod.Post
                    },
                    client
                ).execute()

                // A non-2xx status becomes an AnkiConnectException holding the status and body,
                // which the catch below turns into Result.failure.
                if (!resp.status.isSuccess()) {
                    throw AnkiConnectException("${resp.status} ${resp.bodyAsText()}")
                }

                Result.success(resp.bodyAsText())
            } catch (ex: CancellationException) {
                throw ex
            } catch (ex: Throwable) {
                // Every other error, including timeouts and the status check above, is returned as a
                // failed Result rather than thrown.
                Result.failure(ex)
            }

        /**
         * Only the whole-request limit is set, at 10,000 ms (ten seconds); connect and socket
         * timeouts keep the client's settings.
         */
        private fun applyTimeout(builder: HttpTimeoutConfig) {
            builder.requestTimeoutMillis = 10_000
        }
    }
}

package app.sync

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestRetry
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import lg.w0_2

object HttpClients {
    /**
     * ignoreUnknownKeys lets responses carry fields the target class lacks without failing
     * decoding.
     */
    private val jsonClient = HttpClient { install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) } }

    val jsonLoggingClient = HttpClient {
        install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) }
        install(w0_2.m())

        install(HttpRequestRetry) {
            // Retries only on 5xx responses, up to 3 extra attempts (4 requests in all), with
            // growing delays between them.
            retryOnServerErrors(maxRetries = 3)
            exponentialDelay()
        }
    }

    val jsonDefaultClient = HttpClient {
        install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) }
        install(w0_2.m())
    }

    val defaultClient = HttpClient {
        // Plain json() keeps strict decoding, so an unknown response field throws.
        install(ContentNegotiation) { json() }
    }

    val noRedirectClient = HttpClient {
        install(ContentNegotiation) { json() }
        install(w0_2.m())
    }

    val loggingClient = HttpClient {
        install(ContentNegotiation) { json() }
        install(w0_2.m())

        install(HttpRequestRetry) {
            retryOnServerErrors(maxRetries = 3)
            exponentialDelay()
        }
    }

    /**
     * A 3xx response is returned to the caller as is rather than followed.
     */
    private val noRedirectNoDefaultClient = HttpClient { followRedirects = false }

    private val noRedirectLoggingClient = HttpClient {
        followRedirects = false
        install(w0_2.m())
    }

    private val plainClient = HttpClient()

    val infoLoggingClient = HttpClient {
        install(w0_2.m())
        install(HttpRequestRetry) {
            retryOnServerErrors(maxRetries = 3)
            exponentialDelay()
        }
    }

    val basicClient = HttpClient {
        install(w0_2.m())
    }

    val debugLoggingClient = HttpClient {
        install(w0_2.m())
        install(HttpRequestRetry) {
            // Up to 5 retries here, so one call can make 6 requests.
            retryOnServerErrors(maxRetries = 5)
            exponentialDelay()
        }
    }
}

/*
 * Shared Ktor HttpClient instances, all built when the object is first accessed, differing only in
 * plugins: JSON content negotiation (some tolerant of unknown keys), HttpTimeout, retries of
 * server errors with exponential backoff, or redirects turned off.
 */
package app.sync

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestRetry
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import io.ktor.client.plugins.HttpTimeout

object HttpClients {
    /**
     * Decoding skips JSON keys absent from the target class instead of failing on them.
     */
    val jsonClient = HttpClient { install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) } }

    val jsonLoggingClient = HttpClient {
        install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) }
        install(HttpTimeout)

        // A request answered with a server error is sent again up to three more times, each wait
        // longer than the last.
        install(HttpRequestRetry) {
            retryOnServerErrors(maxRetries = 3)
            exponentialDelay()
        }
    }

    val jsonDefaultClient = HttpClient {
        install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) }
        install(HttpTimeout)
    }

    val defaultClient = HttpClient {
        // Default Json settings apply here, so a key unknown to the target class makes decoding
        // fail.
        install(ContentNegotiation) { json() }
    }

    val noRedirectClient = HttpClient {
        install(ContentNegotiation) { json() }
        install(HttpTimeout)
    }

    val loggingClient = HttpClient {
        install(ContentNegotiation) { json() }
        install(HttpTimeout)

        install(HttpRequestRetry) {
            retryOnServerErrors(maxRetries = 3)
            exponentialDelay()
        }
    }

    /**
     * Redirect responses reach the caller as they are instead of being followed.
     */
    private val noRedirectNoDefaultClient = HttpClient { followRedirects = false }

    private val noRedirectLoggingClient = HttpClient {
        followRedirects = false
        install(HttpTimeout)
    }

    private val plainClient = HttpClient()

    val infoLoggingClient = HttpClient {
        install(HttpTimeout)
        install(HttpRequestRetry) {
            retryOnServerErrors(maxRetries = 3)
            exponentialDelay()
        }
    }

    val basicClient = HttpClient {
        install(HttpTimeout)
    }

    val debugLoggingClient = HttpClient {
        install(HttpTimeout)
        install(HttpRequestRetry) {
            // Allows five retries where the other retrying clients allow three.
            retryOnServerErrors(maxRetries = 5)
            exponentialDelay()
        }
    }
}

/*
 * Shared decoder that skips unknown keys and accepts lenient, non-standard JSON.
 */
package app.bridge

import kotlinx.serialization.json.Json

object JsonConfig {
    val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }
}

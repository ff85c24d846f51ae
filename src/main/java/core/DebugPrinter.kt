package core

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** Serializable values as JSON text, for log lines. */
object DebugPrinter {
    inline fun <reified T> toJson(value: T): String = Json.encodeToString(value)
}

package app.sync

import co.touchlab.kermit.Severity
import kotlinx.datetime.Clock

public object CsvLogFormatter {
    /**
     * Set when the object initializes, so the first duration counts from first use.
     */
    private var lastTimestamp = Clock.System.now().toEpochMilliseconds()
    private val lock = Any()

    public fun formatLine(
        level: Severity?,
        tag: String?,
        message: String,
        throwable: Throwable?,
    ): String {
        val now = Clock.System.now().toEpochMilliseconds()
        // Milliseconds elapsed since the previous line was formatted.
        val duration = synchronized(lock) { now - lastTimestamp.also { lastTimestamp = now } }
        val timestamp = nowIsoString()
        val safeTag = tag.orEmpty()
        // Quotes are doubled so the fields stay valid inside quoted CSV columns.
        val exception = throwable?.stackTraceToString()?.replace("\"", "\"\"") ?: ""
        val safeMessage = message.replace("\"", "\"\"")

        // A null level prints as "null"; only exception and message are quoted.
        return "$timestamp,$duration,$level,$safeTag,\"$exception\",\"$safeMessage\""
    }
}

/*
 * Kermit log writer that keeps redacted, CSV-formatted log lines in memory for later export. log
 * drops lines below localMinSeverity, redacts the message and truncates it for Verbose and Debug,
 * then formats it as one CSV line. It appends the line under a lock, first evicting the oldest
 * lines while the buffer would pass its byte cap. dump and clear take the same lock, so they
 * always see the list and byte count agree.
 */
package app.sync

import co.touchlab.kermit.LogWriter
import co.touchlab.kermit.Severity

class BufferedLogTree(
    private val localMinSeverity: Severity
) : LogWriter() {
    private val lock = Any()
    private val messages = mutableListOf<String>()
    private var bufferedBytes = 0L

    override fun log(
        severity: Severity,
        message: String,
        tag: String,
        e: Throwable?
    ) {
        if (severity < localMinSeverity) return

        var redactedMessage = LogRedaction.redact(message)

        when (severity) {
            Severity.Verbose, Severity.Debug -> {
                redactedMessage = LogRedaction.truncate(redactedMessage)
            }
            else -> {}
        }

        val line = CsvLogFormatter.formatLine(
            severity,
            tag,
            redactedMessage,
            e
        )

        val size = line.toByteArray().size.toLong()

        synchronized(lock) {
            // Oldest lines go first; a single line over the cap is still stored once the list is
            // empty, leaving bufferedBytes above MAX_BYTES.
            while ((bufferedBytes + size > MAX_BYTES) && messages.isNotEmpty()) {
                val removed = messages.removeAt(0)
                bufferedBytes -= removed.toByteArray().size.toLong()
            }

            messages.add(line)
            bufferedBytes += size
        }
    }

    fun clear() {
        synchronized(lock) {
            messages.clear()
            bufferedBytes = 0
        }
    }

    fun dump(): String {
        return synchronized(lock) {
            messages.joinToString(
                separator = "\n",
                prefix = "Timestamp,TimeDiff(ms),Severity,Tag,Throwable,Message\n"
            )
        }
    }

    companion object {
        private const val MAX_BYTES = 50L * 1024 * 1024
    }
}

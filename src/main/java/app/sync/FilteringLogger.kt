package app.sync

import co.touchlab.kermit.LogWriter
import co.touchlab.kermit.Severity
import co.touchlab.kermit.platformLogWriter

/**
 * Log writer that drops messages below [localMinSeverity], redacts the rest
 * with [LogRedaction.redact] and truncates verbose and debug messages before
 * handing them to the platform log writer.
 */
class FilteringLogger(
    private val localMinSeverity: Severity,
) : LogWriter() {

    private val delegate = platformLogWriter()

    override fun log(severity: Severity, message: String, tag: String, e: Throwable?) {
        // Relies on Severity's declaration order from least to most severe. A message at exactly
        // localMinSeverity is kept.
        if (severity.ordinal < localMinSeverity.ordinal) return
        val redacted = LogRedaction.redact(message)
        val out = when (severity) {
            // Info and above pass through whole.
            Severity.Verbose, Severity.Debug -> LogRedaction.truncate(redacted)
            else -> redacted
        }
        delegate.log(severity, out, tag, e)
    }
}

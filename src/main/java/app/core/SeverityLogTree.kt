package app.core

import co.touchlab.kermit.DefaultFormatter
import co.touchlab.kermit.LogWriter
import co.touchlab.kermit.Message
import co.touchlab.kermit.MessageStringFormatter
import co.touchlab.kermit.Severity
import co.touchlab.kermit.Tag

@Suppress("unused")
/**
 * Log severity tree.
 *
 * @property minSeverity limit of minimal severity to apply log.
 * @property minCrashSeverity limit of minimal severity when log will be sent as crash stacktrace, if null - nothing will be sent to crash system.
 * @property messageStringFormatter formatter to build log message string.
 **/
class SeverityLogTree(
    private val minSeverity: Severity = Severity.Info,
    private val minCrashSeverity: Severity? = Severity.Error,
    private val messageStringFormatter: MessageStringFormatter = DefaultFormatter
) : LogWriter() {
    init {
        // A crash threshold below minSeverity is rejected
        // at construction.
        if (minCrashSeverity != null && minSeverity > minCrashSeverity)
            throw IllegalArgumentException("minSeverity ($minSeverity) cannot be greater than minCrashSeverity ($minCrashSeverity)")
    }

    /**
     * The formatted message is logged when severity is at least minSeverity; the throwable reaches Crashlytics only when present
     * and severity is at least minCrashSeverity.
     */
    override fun log(severity: Severity, message: String, tag: String, throwable: Throwable?) {
        if (severity < minSeverity) return
        AppLogger.log(
            messageStringFormatter.formatMessage(
                severity,
                Tag(tag),
                Message(message),
            )
        )

        throwable?.let {
            if (minCrashSeverity != null && severity >= minCrashSeverity) {
                AppLogger.logException(it)
            }
        }
    }
}

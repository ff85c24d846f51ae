package app.core

import r7.d_2
import r7.h_2
import r7.l_2
import r7.m_2
import r7.q_2
import r7.r_2

@Suppress("unused")
/**
 * Log severity tree.
 *
 * @property minSeverity limit of minimal severity to apply log.
 * @property minCrashSeverity limit of minimal severity when log will be sent as crash stacktrace, if null - nothing will be sent to crash system.
 * @property messageStringFormatter formatter to build log message string.
 **/
class SeverityLogTree(
    minSeverity: q_2 = q_2.Info,
    private val minCrashSeverity: q_2? = q_2.Error,
    private val messageStringFormatter: m_2 = d_2
) : h_2() {
    init {
        // minSeverity is only validated here, never stored; a crash threshold below it is rejected
        // at construction.
        if (minCrashSeverity != null && minSeverity > minCrashSeverity)
            throw IllegalArgumentException("minSeverity ($minSeverity) cannot be greater than minCrashSeverity ($minCrashSeverity)")
    }

    /**
     * The formatted message is always logged; the throwable reaches Crashlytics only when present
     * and severity is at least minCrashSeverity.
     */
    override fun b(severity: q_2, message: String, tag: String, throwable: Throwable?) {
        AppLogger.log(
            messageStringFormatter.c(
                severity,
                r_2(tag),
                l_2(message),
            )
        )

        throwable?.let {
            if (minCrashSeverity != null && severity >= minCrashSeverity) {
                AppLogger.logException(it)
            }
        }
    }
}

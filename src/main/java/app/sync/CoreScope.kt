package app.sync

import co.touchlab.kermit.LogWriter
import co.touchlab.kermit.LoggerConfig
import co.touchlab.kermit.Severity
import co.touchlab.kermit.mutableLoggerConfigInit
import co.touchlab.kermit.platformLogWriter

/**
 * The app's one kermit logger configuration: every `Logger(CoreScope.loggerConfig(), tag)` writes
 * through its writers at or above its lowest severity.
 */
object CoreScope {
    private val config = mutableLoggerConfigInit(platformLogWriter(), minSeverity = Severity.Verbose)

    fun loggerConfig(): LoggerConfig = config

    internal fun addWriter(writer: LogWriter) {
        config.logWriterList += writer
    }

    internal fun setMinSeverity(severity: Severity) {
        config.minSeverity = severity
    }
}

/** Adds [writer] to the output of every logger of the app. */
fun addLogWriter(writer: LogWriter) = CoreScope.addWriter(writer)

/** Sets the lowest severity the app logs at, by its name (`VERBOSE`, `debug`...). */
fun setLogLevel(level: String) =
    CoreScope.setMinSeverity(Severity.entries.first { it.name.equals(level, ignoreCase = true) })

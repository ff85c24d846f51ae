package app.sync

import java.time.Instant
import java.time.format.DateTimeFormatter

private val isoFormatter: DateTimeFormatter by lazy { DateTimeFormatter.ISO_INSTANT }

/**
 * Returns the current instant formatted as an ISO-8601 UTC timestamp.
 */
public fun nowIsoString(): String {
    // ISO_INSTANT always prints UTC with a trailing Z.
    return isoFormatter.format(Instant.now())
}

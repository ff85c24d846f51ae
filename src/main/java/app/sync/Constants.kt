package app.sync

import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.offsetAt

/** The day numbering of reviews: days since 2020-01-01, a study day starting at 04:00 local time. */
object Constants {
    fun referenceDate(): LocalDate = LocalDate(2020, 1, 1)

    /** Hours to add to a UTC time to land on the study day: the local UTC offset minus the 4 hours the day starts late. */
    fun startHoursInUtc(): Double =
        TimeZone.currentSystemDefault().offsetAt(Clock.System.now()).totalSeconds / 3600.0 - 4
}

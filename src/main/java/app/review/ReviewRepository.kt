/*
 * Keeps the per-day review history for each language and builds day-by-day statistics from it, all
 * on top of the core database's character and material DAOs. Timestamps become day numbers by
 * shifting them by Constants.startHoursInUtc() hours and counting UTC dates from
 * Constants.referenceDate(); formatElapsed turns a day number back into a date string. Every read
 * or write first waits for the database to be ready, and every write then asks the sync helper for
 * a sync. getStatisticsOverview fills in days that have no rows with defaults, then stores its
 * result size through pruneOldStatistics.
 */
package app.review

import app.cash.sqldelight.async.coroutines.awaitAsList
import app.cash.sqldelight.async.coroutines.awaitAsOneOrNull
import co.touchlab.kermit.Logger
import ei.ReviewStatistic
import ei.ReviewStatus
import kotlinx.datetime.Clock
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.daysUntil
import kotlinx.datetime.minus
import kotlinx.datetime.toLocalDateTime
import app.sync.ComponentScope
import app.sync.Constants
import app.sync.CoreScope
import app.sync.BaseRepository
import app.sync.ReviewHistory
import kotlin.time.Duration.Companion.hours

class ReviewRepository(instance: ComponentScope) : BaseRepository(instance) {
    private val logger = Logger(CoreScope.loggerConfig(), "Core - StaticsMgr")

    /**
     * Turns a day number back into an ISO date string by stepping back from today's shifted date.
     * For example, if today is day 100 and day is 97, currentDay is 3, so the result is today
     * minus 3 days, which is the reference date plus 97 days.
     */
    private fun formatElapsed(day: Long): String {
        val now = (Clock.System.now() + Constants.startHoursInUtc().hours)
            .toLocalDateTime(TimeZone.UTC)

        // Walk back from today to the requested day number
        val currentDay = Constants.referenceDate().daysUntil(now.date) - day
        val todayDate = now.date.minus(currentDay, DateTimeUnit.DAY)
        return todayDate.toString()
    }

    private fun toHistoryEntry(input: ReviewHistory): ReviewHistoryEntry {
        return ReviewHistoryEntry(
            id = input.id,
            mod = input.mod,
            serverMod = input.serverMod,
            day = input.day,
            type = input.type,
            lang = input.lang
        )
    }

    // Number of days between the reference date and the (hour-shifted) date of the timestamp
    private fun toDayNumber(timestamp: Long): Long {
        // Adding the hour offset before taking the UTC date makes the day boundary fall at that
        // hour instead of at UTC midnight. If the offset is 5, a timestamp at 20:00 UTC counts as
        // the next day.
        val instance = (Instant.fromEpochMilliseconds(timestamp) + Constants.startHoursInUtc().hours)
            .toLocalDateTime(TimeZone.UTC).date
        val startEpochDay = Constants.referenceDate().daysUntil(instance).toLong()

        return startEpochDay
    }

    /**
     * The entry is written with the ids and mod values it already carries, so the same method can
     * store rows built elsewhere as well as local changes.
     */
    suspend fun addReviewHistory(entry: ReviewHistoryEntry) {
        logger.i { "Adding review history: $entry" }
        val database = getCoreDatabase().awaitDatabaseReady()

        database.characterDao.insertReviewHistory(
            id = entry.id,
            mod = entry.mod,
            serverMod = entry.serverMod,
            day = entry.day,
            lang = entry.lang,
            type = entry.type
        )
        logger.i { "Review history added successfully" }
        getSyncHelper().requestSync()
    }

    suspend fun getReviewHistoryChangedAfter(mod: Long): List<ReviewHistoryEntry> {
        logger.i { "Getting review history changed after timestamp: $mod" }
        val database = getCoreDatabase().awaitDatabaseReady()
        // Each row from the query is mapped through toHistoryEntry, so callers never see the
        // database row type.
        val history = database.characterDao.getReviewHistoryChangedAfterCards(mod).awaitAsList().map {
            toHistoryEntry(it)
        }
        logger.i { "Retrieved ${history.size} review history entries changed after $mod" }
        return history
    }

    suspend fun getReviewHistoryToUpload(): List<ReviewHistoryEntry> {
        logger.i { "Getting review history to upload" }
        val database = getCoreDatabase().awaitDatabaseReady()
        val history = database.characterDao.getReviewHistoryToUploadCards().awaitAsList().map {
            toHistoryEntry(it)
        }
        logger.i { "Retrieved ${history.size} review history entries to upload" }
        return history
    }

    /**
     * Gets statistics overview data for the specified date range and review types.
     */
    suspend fun getStatisticsOverview(
        lang: String,
        startDate: Long,
        endDate: Long,
        reviewTypes: List<Long>
    ): List<ReviewStatistic> {
        logger.i { "Getting statistics overview for lang: $lang, startDate: $startDate, endDate: $endDate, reviewTypes: $reviewTypes" }
        val database = getCoreDatabase().awaitDatabaseReady()

        // The count rows are filtered by language, by the given review types, and by startDate and
        // endDate as the mod range. The history rows below are filtered by language and the same
        // range but not by type.
        val existingReviews = database.materialDao.selectCountsByLang(
            modFrom = startDate,
            modTo = endDate,
            lang = lang,
            type = reviewTypes
        ).awaitAsList()

        val history = database.characterDao.getReviewsHistory(
            modFrom = startDate,
            modTo = endDate,
            lang = lang
        ).awaitAsList()

        val reviews = mutableListOf<ReviewStatistic>()
        // Both bounds become inclusive day numbers, so a range starting and ending on the same day
        // gives one entry.
        var date = toDayNumber(startDate)
        val end = toDayNumber(endDate)
        while (date <= end) {
            // A day with no count row gets a total of 0, and a day with no history row gets
            // NotStarted. If several rows share a day, only the first one is used.
            val res = existingReviews.firstOrNull { it.day == date }
            val his = history.firstOrNull { it.day == date }
            reviews += ReviewStatistic(
                date2 = formatElapsed(date),
                total = res?.reviewCount ?: 0L,
                status = his?.type ?: ReviewStatus.NotStarted.value
            )
            // The loop stops on the last day before date is incremented.
            if (date == end) {
                break
            }
            date += 1
        }
        logger.i { "Returning ${reviews.size} reviews for statistics" }
        // Runs after the list is built, so the stored size always matches the size returned.
        pruneOldStatistics(reviews.size)

        return reviews
    }

    suspend fun countReviews(
        fromDay: Long,
        toDay: Long,
        reviewTypes: List<Long>
    ): Long {
        val database = getCoreDatabase().awaitDatabaseReady()
        // Returns 0 when the query gives no row.
        return database.materialDao.selectLongByType(fromDay, toDay, reviewTypes).awaitAsOneOrNull() ?: 0
    }

    suspend fun countReviewsForLang(
        lang: String,
        startDate: Long,
        reviewTypes: List<Long>
    ): Long {
        val database = getCoreDatabase().awaitDatabaseReady()
        return database.materialDao.selectLongByLang(lang, reviewTypes, startDate).awaitAsOneOrNull() ?: 0
    }

    /**
     * Compares the new count with the size saved under the cache key on the previous call. If
     * nothing is saved, or the saved text is not an integer, 10 is used instead. An error is
     * logged when the count drops below that value, and the new count is always stored afterwards.
     */
    suspend fun pruneOldStatistics(count: Int) {
        // Compare against the size stored on the previous run, then store the new size
        val debugCount = getDeconjugationCache().getWithCacheFallback(
            key = "statistics.oldStatisticsSize",
        )?.toIntOrNull() ?: 10
        if (count < debugCount) {
            logger.e("Statistics count is less than debug count: $count < $debugCount")
        }
        getDeconjugationCache().put(
            key = "statistics.oldStatisticsSize",
            data = count.toString()
        )
    }

    suspend fun removeReviewHistory(lang: String, date: Long?) {
        logger.i { "Removing review history for lang: $lang, date: $date" }
        val database = getCoreDatabase().awaitDatabaseReady()
        // When no date is given, the day comes from the review scheduler's currentDayStart()
        // instead of from toDayNumber.
        val day = date?.let {
            toDayNumber(it)
        }
        database.characterDao.deleteForDay(
            day = day ?: getReviewScheduler().currentDayStart(),
            lang = lang
        )
        logger.i { "Review history removed successfully" }
        getSyncHelper().requestSync()
    }

    suspend fun markReviewCompleted(lang: String, date: Long?) {
        logger.i { "Updating review completed for lang: $lang, date: $date" }
        val database = getCoreDatabase().awaitDatabaseReady()
        val day = if (date != null) {
            toDayNumber(date)
        } else {
            getReviewScheduler().currentDayStart()
        }
        // Looks up the row id already stored for this day and language, so the write reuses that
        // id. Only when no row exists does it take a new id from nextUniqueTimestamp(). The row's
        // mod is set to the database's current time and its serverMod to -1.
        val id = database.characterDao.getIdForDay(
            day = day,
            lang = lang
        ).awaitAsOneOrNull()
        database.characterDao.insertReviewHistory(
            id = id ?: getCoreDatabase().nextUniqueTimestamp(),
            mod = getCoreDatabase().nowMillis,
            serverMod = -1,
            day = day,
            lang = lang,
            type = ReviewStatus.Completed.value
        )
        logger.i { "Review completed updated successfully" }
        getSyncHelper().requestSync()
    }

    /**
     * Works the same way as markReviewCompleted, except that it writes the Started status for the
     * chosen day and language.
     */
    suspend fun markReviewStarted(lang: String, date: Long?) {
        logger.i { "Updating review started for lang: $lang, date: $date" }
        val database = getCoreDatabase().awaitDatabaseReady()
        val day = if (date != null) {
            toDayNumber(date)
        } else {
            getReviewScheduler().currentDayStart()
        }
        val id = database.characterDao.getIdForDay(
            day = day,
            lang = lang
        ).awaitAsOneOrNull()
        database.characterDao.insertReviewHistory(
            id = id ?: getCoreDatabase().nextUniqueTimestamp(),
            mod = getCoreDatabase().nowMillis,
            serverMod = -1,
            day = day,
            lang = lang,
            type = ReviewStatus.Started.value
        )
        logger.i { "Review started updated successfully" }
        getSyncHelper().requestSync()
    }
}

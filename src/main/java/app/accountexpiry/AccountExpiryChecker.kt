/*
 * Decides whether the account has expired, using a fetched server time when one is available and
 * the device clock otherwise. Between runs, ClockUtils keeps the last device time and a
 * backwards-clock flag; refreshAccountExpiry checks them before the local expiry test and updates
 * the device time afterwards.
 */
package app.accountexpiry

import app.sync.AppError.ExpiryError.AccountPossiblyExpiredError
import app.sync.AppError.ExpiryError.DeviceTimeBackwardsError

class AccountExpiryChecker(
    private val clockUtils: ClockUtils,
    private val getAccountExpirationTime: GetAccountExpirationTime
) {
    companion object{
        // 24 hours in ms
        private const val REFRESH_INTERVAL_MS: Long = 24 * 60 * 60 * 1000
    }

    private fun isOlderThanOneDay(timestamp: Long, currentTime: Long): Boolean {
        return (timestamp + REFRESH_INTERVAL_MS) < currentTime
    }

    /**
     * Any exception from fetchServerTime becomes null, which sends refreshAccountExpiry down the
     * device-clock checks.
     */
    private suspend fun loadLastCheckTime(): Long? = try { clockUtils.fetchServerTime(); } catch (e: Exception) { null }

    private suspend fun checkAccountExpired(): Boolean {
        // Never returns true: past the limit it throws instead.
        val now = clockUtils.getNowMillis() + clockUtils.computeElapsedSinceSync()
        val accountExpirationTime = getAccountExpirationTime.getAccountExpirationTime()

        // we should not have a new app launch more than two weeks (in ms) after the expiration date
        if (now > accountExpirationTime + 1_209_600_000L) throw AccountPossiblyExpiredError
        return false
    }

    private suspend fun checkSubscriptionWindow(storedCheckTime : Long): Boolean {
        val now = clockUtils.getNowMillis()
        val accountExpirationTime = getAccountExpirationTime.getAccountExpirationTime()

        clockUtils.saveServerTime(storedCheckTime)
        clockUtils.saveLastCheckedDeviceTime(now)
        // A fetched server time clears any earlier backwards-clock flag.
        clockUtils.saveGoneBackward(false)

        // Example: an expiry of 1,000 ms and a server time of 1,001 ms give true.
        return storedCheckTime > accountExpirationTime
    }

    private suspend fun verifyAccountNotRevoked() {
        val now = clockUtils.getNowMillis()
        // Once set, the flag makes every later fallback run throw until checkSubscriptionWindow
        // clears it.
        val isTimeBackwards = clockUtils.readGoneBackward()
        if (isTimeBackwards) throw DeviceTimeBackwardsError

        val refreshMs = clockUtils.readDeviceTime() ?: return

        // the last refresh lies more than a day ahead of the current time
        if (isOlderThanOneDay(now, refreshMs)) {
            clockUtils.saveGoneBackward(true)
            throw DeviceTimeBackwardsError
        }
    }

    private suspend fun scheduleRefresh() {
        val now = clockUtils.getNowMillis()
        val last = clockUtils.readDeviceTime() ?: 0L

        // Only a forward-moving clock updates the stored time, so after a backwards jump the
        // higher value stays for the next check.
        if (now <= last) return

        val ts = clockUtils.getNowMillis()
        clockUtils.saveDeviceTime(ts)
    }

    suspend fun refreshAccountExpiry() : Boolean {
        val storedCheckTime = loadLastCheckTime()
        val isExpired: Boolean
        if (storedCheckTime != null) {
            isExpired = checkSubscriptionWindow(storedCheckTime)
        } else {
            verifyAccountNotRevoked()
            isExpired = checkAccountExpired()
        }

        // Runs after the checks, so verifyAccountNotRevoked compares against the previous run's
        // device time; a thrown error skips this.
        scheduleRefresh()
        return isExpired
    }
}

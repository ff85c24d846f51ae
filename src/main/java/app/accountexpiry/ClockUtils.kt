package app.accountexpiry

/**
 * The clock and the stored times the expiry check works from: the device clock, the server's
 * time, and the device times recorded at the last server check and the last run.
 */
interface ClockUtils {
    fun getNowMillis(): Long
    suspend fun fetchServerTime(): Long
    suspend fun computeElapsedSinceSync(): Long
    suspend fun saveServerTime(serverTime: Long)
    suspend fun saveLastCheckedDeviceTime(deviceTime: Long)
    suspend fun saveGoneBackward(goneBackward: Boolean)
    suspend fun readGoneBackward(): Boolean
    suspend fun readDeviceTime(): Long?
    suspend fun saveDeviceTime(deviceTime: Long)
}

package app.accountexpiry

import app.sync.DeconjugationCache
import app.sync.HttpClients
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.CoroutineScope
import timekeeping.ClockSource.ClockProvider

class ServerTimeSync(
    scope: CoroutineScope,
    private val localKeyValueMgr: DeconjugationCache,
) : ClockUtils {
    private val baseUrl = app.sync.CoreEnv.instance.getEnv(
        key = "RENDALIA_CLOUD_FUNCTION_BASE_URL",
        fallback = "https://cloud-functions.example",
    )

    private val currentTimeUrl = "$baseUrl/app/currentUnixMillis"

    override suspend fun saveDeviceTime(deviceTime: Long) {
        localKeyValueMgr.collectEntries(
            "lastDeviceTime",
            deviceTime.toString(),
            "*51Pax1%Yx{`lvS3v(N6sFblYb&",
        )
    }

    override suspend fun readDeviceTime(): Long? {
        // Returns null when nothing is stored; throws if the stored text is not a number.
        return localKeyValueMgr.lookupPair(
            "lastDeviceTime",
            "*51Pax1%Yx{`lvS3v(N6sFblYb&",
            )?.toLong()
    }

    override suspend fun saveGoneBackward(goneBackward: Boolean) {
        // Stored without the third argument the time keys use, and read back through lookupCached.
        localKeyValueMgr.saveEntry("hasDeviceGoneBackward", goneBackward.toString())
    }

    override fun getNowMillis(): Long {
        return ClockProvider.instance.now().toEpochMillis()
    }

    override suspend fun readGoneBackward(): Boolean {
        // An absent value reads as false, and so does any text other than "true" in any letter
        // case.
        return localKeyValueMgr.lookupCached("hasDeviceGoneBackward")?.toBoolean() ?: false
    }

    override suspend fun saveLastCheckedDeviceTime(deviceTime: Long) {
        localKeyValueMgr.collectEntries(
            "lastDeviceTimeWhenServerTimeWasChecked",
            deviceTime.toString(),
            "*51Pax1%Yx{`lvS3v(N6sFblYb&",
        )
    }

    override suspend fun computeElapsedSinceSync(): Long {
        // get items from key value manager
        val lastServerTime = readLastServerTime()
        val lastDeviceTimeWhenServerTimeWasChecked = readLastChecked()

        // compute the duration
        val durationMillis = if (lastServerTime != null && lastDeviceTimeWhenServerTimeWasChecked != null) {
            // The difference between the server clock and the device clock at the last check. For
            // example, server 1_000_500 and device 1_000_000 give 500; the result is negative when
            // the device clock was ahead.
            lastServerTime - lastDeviceTimeWhenServerTimeWasChecked
        } else {
            // Returns 0 if either stored value is absent, such as before the first successful
            // check.
            0L
        }
        return durationMillis
    }

    // Asks the server for its current Unix time in milliseconds
    override suspend fun fetchServerTime(): Long = HttpClients.instance.getClient().get(currentTimeUrl) {
        timeout { f(3000L) }
    }.bodyAsText().toLong()

    override suspend fun saveServerTime(serverTime: Long) {
        localKeyValueMgr.collectEntries(
            "lastServerTime",
            serverTime.toString(),
            "*51Pax1%Yx{`lvS3v(N6sFblYb&",
        )
    }

    private suspend fun readLastChecked(): Long? {
        return localKeyValueMgr.lookupPair(
                "lastDeviceTimeWhenServerTimeWasChecked",
                "*51Pax1%Yx{`lvS3v(N6sFblYb&",
            )?.toLong()
    }

    private suspend fun readLastServerTime(): Long? {
        return localKeyValueMgr.lookupPair(
            "lastServerTime",
            "*51Pax1%Yx{`lvS3v(N6sFblYb&",
            )?.toLong()
    }
}

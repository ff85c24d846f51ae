/*
 * Keeps device and server clock readings in a key-value store and fetches the server's current
 * Unix time over HTTP. The caller stores a fetched server time with saveServerTime and the device
 * time of that check with saveLastCheckedDeviceTime, and computeElapsedSinceSync later reads both
 * back. Numbers are stored as decimal strings and parsed with toLong.
 */
package app.accountexpiry

import app.sync.DeconjugationCache
import app.sync.HttpClients
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.Clock

class ServerTimeSync(
    scope: CoroutineScope,
    private val localKeyValueMgr: DeconjugationCache,
) : ClockUtils {
    private val baseUrl = app.sync.CoreEnv.getEnv(
        key = "RENDALIA_CLOUD_FUNCTION_BASE_URL",
        default = "https://cloud-functions.example",
    )

    private val currentTimeUrl = "$baseUrl/app/currentUnixMillis"

    override suspend fun saveDeviceTime(deviceTime: Long) {
        localKeyValueMgr.atomicPut(
            "lastDeviceTime",
            deviceTime.toString(),
            "*51Pax1%Yx{`lvS3v(N6sFblYb&",
        )
    }

    /**
     * Returns null when nothing is stored, and a stored value that is not a decimal number makes
     * toLong throw.
     */
    override suspend fun readDeviceTime(): Long? {
        return localKeyValueMgr.get(
            "lastDeviceTime",
            "*51Pax1%Yx{`lvS3v(N6sFblYb&",
            )?.toLong()
    }

    override suspend fun saveGoneBackward(goneBackward: Boolean) {
        // Stored without the third argument the time keys use, and read back through getWithCacheFallback.
        localKeyValueMgr.put("hasDeviceGoneBackward", goneBackward.toString())
    }

    override fun getNowMillis(): Long {
        return Clock.System.now().toEpochMilliseconds()
    }

    override suspend fun readGoneBackward(): Boolean {
        // A missing key gives false, and toBoolean is true only for "true" in any letter case, so
        // other stored text also reads as false.
        return localKeyValueMgr.getWithCacheFallback("hasDeviceGoneBackward")?.toBoolean() ?: false
    }

    override suspend fun saveLastCheckedDeviceTime(deviceTime: Long) {
        localKeyValueMgr.atomicPut(
            "lastDeviceTimeWhenServerTimeWasChecked",
            deviceTime.toString(),
            "*51Pax1%Yx{`lvS3v(N6sFblYb&",
        )
    }

    /**
     * Returns the server time minus the device time recorded at that check, or 0 when either is
     * missing; for example, server 1_000_500 and device 1_000_000 give 500.
     */
    override suspend fun computeElapsedSinceSync(): Long {
        // get items from key value manager
        val lastServerTime = readLastServerTime()
        val lastDeviceTimeWhenServerTimeWasChecked = readLastChecked()

        // compute the duration
        val durationMillis = if (lastServerTime != null && lastDeviceTimeWhenServerTimeWasChecked != null) {
            lastServerTime - lastDeviceTimeWhenServerTimeWasChecked
        } else {
            0L
        }
        return durationMillis
    }

    // Asks the server for its current Unix time in milliseconds
    override suspend fun fetchServerTime(): Long = HttpClients.basicClient.get(currentTimeUrl) {
        // The request gives up after 3000 ms, and a body that is not a plain integer makes toLong
        // throw.
        timeout { requestTimeoutMillis = 3000L }
    }.bodyAsText().toLong()

    override suspend fun saveServerTime(serverTime: Long) {
        localKeyValueMgr.atomicPut(
            "lastServerTime",
            serverTime.toString(),
            "*51Pax1%Yx{`lvS3v(N6sFblYb&",
        )
    }

    private suspend fun readLastChecked(): Long? {
        return localKeyValueMgr.get(
                "lastDeviceTimeWhenServerTimeWasChecked",
                "*51Pax1%Yx{`lvS3v(N6sFblYb&",
            )?.toLong()
    }

    private suspend fun readLastServerTime(): Long? {
        return localKeyValueMgr.get(
            "lastServerTime",
            "*51Pax1%Yx{`lvS3v(N6sFblYb&",
            )?.toLong()
    }
}

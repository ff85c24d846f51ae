package app.scheduling2

import java.util.concurrent.TimeUnit
import w6.g0_2
import x6.k0_2
import x6.y_2

/**
 * Calls the launcher for a token once the timeout has elapsed, unless the token is cancelled first.
 */
class DelayedLauncher @JvmOverloads constructor(
    private val runnableScheduler: g0_2,
    private val launcher: k0_2,
    private val timeoutMillis: Long = TimeUnit.MINUTES.toMillis(90),
) {
    private val scheduled = mutableMapOf<y_2, Runnable>()
    private val lock = Any()

    fun schedule(token: y_2) {
        val event = Runnable { launch(token) }
        // Scheduling the same token again replaces its entry, so cancel reaches only the newest
        // event.
        synchronized(lock) { scheduled.put(token, event) }

        runnableScheduler.a(timeoutMillis, event)
    }

    fun cancel(token: y_2) {
        // Removal under the lock means each event is unscheduled at most once; unknown tokens do
        // nothing.
        val event = synchronized(lock) { scheduled.remove(token) }
        if (event != null) {
            runnableScheduler.b(event)
        }
    }

    private fun launch(token: y_2) {
        launcher.e(token, 3)
    }
}

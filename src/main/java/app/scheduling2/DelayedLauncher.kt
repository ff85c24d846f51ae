/*
 * Keeps one pending runnable per token in a lock-guarded map so cancel can find and unschedule it;
 * when the delay ends, the launcher's stopWork gets that token.
 */
package app.scheduling2

import java.util.concurrent.TimeUnit
import androidx.work.RunnableScheduler
import androidx.work.impl.StartStopToken
import androidx.work.impl.WorkLauncher

/**
 * Calls the launcher for a token once the timeout has elapsed, unless the token is cancelled first.
 */
class DelayedLauncher @JvmOverloads constructor(
    private val runnableScheduler: RunnableScheduler,
    private val launcher: WorkLauncher,
    private val timeoutMillis: Long = TimeUnit.MINUTES.toMillis(90),
) {
    private val scheduled = mutableMapOf<StartStopToken, Runnable>()
    private val lock = Any()

    fun schedule(token: StartStopToken) {
        val event = Runnable { launch(token) }
        // Scheduling the same token again replaces its entry, so only the newer runnable can be
        // cancelled.
        synchronized(lock) { scheduled.put(token, event) }

        runnableScheduler.scheduleWithDelay(timeoutMillis, event)
    }

    fun cancel(token: StartStopToken) {
        // A token never scheduled or already cancelled returns null and is ignored.
        val event = synchronized(lock) { scheduled.remove(token) }
        if (event != null) {
            runnableScheduler.cancel(event)
        }
    }

    private fun launch(token: StartStopToken) {
        launcher.stopWork(token, 3)
    }
}

/*
 * Copies a byte channel into a new channel filled by a writer coroutine. After each chunk it calls
 * the progress listener with the running byte total and the given limit. The output is closed with
 * the source's close cause, so a failure in the source reaches the reader.
 */
package app.net

import io.ktor.client.content.ProgressListener
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.close
import io.ktor.utils.io.pool.ByteArrayPool
import io.ktor.utils.io.readAvailable
import io.ktor.utils.io.writeFully
import io.ktor.utils.io.writer
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.GlobalScope

/**
 * Internal copy function for reading data from this channel and writing it to the returned channel,
 * reporting the progress to the [listener].
 */
internal fun ByteReadChannel.copyTo(
    context: CoroutineContext,
    limit: Long?,
    listener: ProgressListener
): ByteReadChannel {
    val src = this@copyTo
    val job = GlobalScope.writer(context, true) {
        val pool = ByteArrayPool
        val buffer = pool.borrow()
        var copied: Long = 0L

        try {
            while (!src.isClosedForRead) {
                val rc = src.readAvailable(buffer)
                if (rc > 0) {
                    channel.writeFully(buffer, 0, rc)
                    copied += rc

                    listener.onProgress(copied, limit)
                }
            }

            val cause = src.closedCause
            channel.close(cause)
            // An empty source that closes normally never reaches the callback inside the loop, so
            // progress is reported once as 0 of limit.
            if (cause == null && copied == 0L) {
                listener.onProgress(copied, limit)
            }
        } finally {
            pool.recycle(buffer)
        }
    }

    return job.channel
}

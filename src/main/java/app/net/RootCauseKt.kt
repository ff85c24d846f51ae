package app.net

import java.util.concurrent.CancellationException

/**
 * Extracts the root cause from a [CancellationException] chain.
 *
 * If a cancellation exception in the chain has itself as cause, or the chain ends without a cause,
 * returns this exception. Otherwise returns the first cause that is not a CancellationException.
 */
fun Throwable.rootCause(): Throwable {
    var cur: Throwable? = this
    while (cur is CancellationException) {
        // A cancellation that is its own cause would loop forever, so fall back to this.
        if (cur == cur.cause) return this
        cur = cur.cause
    }
    return cur ?: this
}

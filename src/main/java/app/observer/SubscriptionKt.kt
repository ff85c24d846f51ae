package app.observer

/**
 * Disposes an observer by cancelling the job behind it.
 */
fun EventCallback.dispose() {
    // Only a JobObserver has a job; any other callback throws IllegalArgumentException.
    require(this is JobObserver) { "Please use the Observer object returned from [subscribe] function" }
    job.cancel()
}

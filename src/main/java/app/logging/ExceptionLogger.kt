package app.logging

import io.sentry.Sentry

/** Reports an exception the core caught, with the message that tells where, to Sentry. */
object ExceptionLogger {
    fun log(t: Throwable, message: String) {
        Sentry.addBreadcrumb(message)
        Sentry.captureException(t)
    }
}

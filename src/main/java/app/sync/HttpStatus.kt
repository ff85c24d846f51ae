package app.sync

import io.ktor.http.HttpStatusCode

/** A client (4xx) or server (5xx) error status. */
fun HttpStatusCode.isError(): Boolean = value >= 400

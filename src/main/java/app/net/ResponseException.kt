/*
 * Holds an HTTP response together with a throwable cause.
 */
package app.net

import io.ktor.client.statement.HttpResponse

class ResponseException(private val response: HttpResponse, private val cause: Throwable)

package app.net

import io.ktor.http.Headers
import io.ktor.http.HeadersBuilder

/**
 * DSL-style builder for constructing a [Headers] instance.
 *
 * This function provides a fluent builder pattern for creating [Headers] objects
 * using a configuration block.
 */
inline fun build(block: HeadersBuilder.() -> Unit): Headers {
    // The block runs on a fresh builder before it is built.
    return HeadersBuilder().apply(block).build()
}

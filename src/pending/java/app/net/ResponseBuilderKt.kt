package app.net

import app.values.Values
import app.values.ValuesBuilder

/**
 * DSL-style builder for constructing a [Values] instance.
 *
 * This function provides a fluent builder pattern for creating [Values] objects
 * using a configuration block.
 */
inline fun build(block: ValuesBuilder.() -> Unit): Values {
    // The block runs on a fresh builder before it is built.
    return ValuesBuilder().apply(block).build()
}

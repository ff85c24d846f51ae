/*
 * Extension that reports whether a Value is present by negating isAbsent.
 */
package app.sync

import model.Value
import model.isAbsent

fun <T> Value<T>.isPresent(): Boolean {
    return !isAbsent(this)
}

/*
 * Holds a shared read-only set of two integers in a companion.
 */
package app.sets

abstract class IntSets {
    companion object {
        val values = setOf<Int>(7, 20)
        private val version = 1
    }
}

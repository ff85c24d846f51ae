/*
 * Holds a single nullable Double column named sum.
 */
package app.sync

data class TimeTakenAfter (
    val sum: Double?,
)

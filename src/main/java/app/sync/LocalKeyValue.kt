/*
 * Holds one string key paired with a string entry, compared by value.
 */
package app.sync

data class LocalKeyValue(val key: String, val entry: String)

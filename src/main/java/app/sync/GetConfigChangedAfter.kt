/*
 * Plain holder pairing a config string with two Long modification values.
 */
package app.sync

data class GetConfigChangedAfter(val mod: Long, val serverMod: Long, val config: String)

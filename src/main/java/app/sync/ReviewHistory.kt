/*
 * Plain record of review fields: six Long values and a language string.
 */
package app.sync

data class ReviewHistory(val id: Long, val mod: Long, val serverMod: Long, val del: Long, val day: Long, val type: Long, val lang: String)

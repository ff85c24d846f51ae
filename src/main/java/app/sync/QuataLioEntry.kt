/*
 * Holds one entry row with language, type, term forms, definition, frequency, tags and linked info
 * id.
 */
package app.sync

data class QuataLioEntry(val id: Long, val lang: String, val type: Long, val term: String, val reading: String, val termAlt: String, val definition: String, val frequency: Long, val vocabularyTags: String, val quataLioInfoId: Long)

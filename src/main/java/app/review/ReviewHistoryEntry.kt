package app.review

import kotlinx.serialization.Serializable

/** A reviewHistory row as the API and sync send it: a day's ReviewStatus value (type) for a language. */
@Serializable
data class ReviewHistoryEntry(val id: Long, val mod: Long, val serverMod: Long, val day: Long, val type: Long, val lang: String)

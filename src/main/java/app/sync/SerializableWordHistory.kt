/*
 * Immutable serializable record of one word's history entry: word fields, language, mod, server
 * mod, del, day, known status and origin.
 */
package app.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The fixed serial name is kept apart from the Kotlin package, and prevKnownStatus is the only
 * nullable field.
 */
@Serializable
@SerialName("io.rendalia.srscore.SerializableWordHistory")
public data class SerializableWordHistory(
    val id: Long,
    val dictForm: String,
    val secondary: String,
    val partOfSpeech: String,
    val language: String,
    val mod: Long,
    val serverMod: Long,
    val del: Long,
    val day: Long,
    val knownStatus: KnownStatus,
    val prevKnownStatus: KnownStatus?,
    val origin: Origin,
)

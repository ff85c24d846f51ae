/*
 * Serializable record pairing a surface reading with its pitch strings and optional word parts,
 * defaulting to null.
 */
package app.parser

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("io.rendalia.srscore.parsing.SurfaceReadingPitchesAndWordParts")
data class SurfaceReadingPitchesAndWordParts(
    val surfaceReading: String,
    val pitches: List<String>,
    val wordParts: WordParts? = null
)

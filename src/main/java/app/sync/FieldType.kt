/*
 * Enumerates five serializable field kinds, each paired with a private integer code from 0 to 4.
 */
package app.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("io.rendalia.srscore.FieldType")
enum class FieldType(private val value: Int) {
    TEXT(0),
    SYNTAX(1),
    IMAGE(2),
    AUDIO(3),
    AUDIO_LONG(4)
}

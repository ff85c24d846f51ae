package app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The capture part of a start-recording request; no caller reads a field of it. */
@Serializable
@SerialName("com.rendalia.shared.app.model.Capture")
class Capture

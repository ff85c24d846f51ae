package app.model

import kotlinx.serialization.Serializable

/**
 * PASTE_REQUEST: the text the page names its request by; absent text decodes as null.
 */
@Serializable
data class PasteRequestPayload(
    val text: String? = null,
)

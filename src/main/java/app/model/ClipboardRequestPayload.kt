package app.model

import kotlinx.serialization.Serializable

/**
 * CLIPBOARD_REQUEST: whether the page may take the clipboard text and whether it opens it read-only.
 */
@Serializable
data class ClipboardRequestPayload(
    val isAllowed: Boolean = false,
    val isReadOnly: Boolean = false,
)

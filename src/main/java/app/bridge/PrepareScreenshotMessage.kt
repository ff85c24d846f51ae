/*
 * Carries a PREPARE_SCREENSHOT payload, decoded lazily through JsonConfig.json.
 */
package app.bridge

import app.model.PrepareScreenshotPayload

internal class PrepareScreenshotMessage(payload: String) : AppMessage("PREPARE_SCREENSHOT", payload) {
    private val parsed by lazy { parsePayload(payload) }

    private fun parsePayload(s: String) =
        JsonConfig.json.decodeFromString(PrepareScreenshotPayload.serializer(), s)

    /**
     * Exposes the decoded url field; a malformed payload throws on this first read.
     */
    val path: String
        get() = parsed.url
}

/*
 * Carries a GENERATE_SUBTITLES payload whose front and back fields are decoded once, on first
 * read.
 */
package app.bridge

import app.model.GenerateSubtitlesPayload

internal class GenerateSubtitlesMessage(payload: String) : AppMessage("GENERATE_SUBTITLES", payload) {
    /**
     * A malformed payload throws on the first front or back read.
     */
    private val parsed by lazy { parsePayload(payload) }
    private fun parsePayload(s: String) = JsonConfig.json.decodeFromString(GenerateSubtitlesPayload.serializer(), s)

    val front: String
        get() = parsed.front
    val back: String
        get() = parsed.back
}

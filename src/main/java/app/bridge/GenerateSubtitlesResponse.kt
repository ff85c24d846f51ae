/*
 * Builds a GENERATE_SUBTITLES event whose payload text quotes both success and result.
 */
package app.bridge

internal data class GenerateSubtitlesResponse(
    private val success: Boolean,
    private val result: String,
) : BridgeEvent(
    "GENERATE_SUBTITLES",
    """{ ok: "$success", result: "$result" }"""
)

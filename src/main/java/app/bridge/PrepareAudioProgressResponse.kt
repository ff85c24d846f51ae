/*
 * Builds a PREPARE_AUDIO_PROGRESS event; a null progress is written as the literal text null.
 */
package app.bridge

internal class PrepareAudioProgressResponse(
    status: String,
    progress: Int?
) : BridgeEvent(
    code = "PREPARE_AUDIO_PROGRESS",
    payload = """{ status: "$status", progress: $progress }"""
)

/*
 * Carries a RECORD_VIDEO payload, decoded lazily into nested video timing and url fields.
 */
package app.bridge

import app.model.StartRecordingPayload

internal class RecordVideoMessage(payload: String) : AppMessage("RECORD_VIDEO") {
    private val parsed by lazy { parsePayload(payload) }
    private fun parsePayload(s: String) =
        JsonConfig.json.decodeFromString(StartRecordingPayload.serializer(), s)

    /**
     * Each getter reads the nested video object; decoding runs once, on the first access.
     */
    val startTime: Long
        get() = parsed.video.startTime

    val endTime: Long
        get() = parsed.video.endTime

    val format: String
        get() = parsed.video.url

}

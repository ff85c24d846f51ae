/*
 * Exposes the payload's url field as progress, decoding once on first read. The payload never
 * reaches the base class, so toString prints payload=null.
 */
package app.bridge

import app.model.PrepareAudioProgressPayload

class PrepareAudioProgress(payload: String) : AppMessage(code = "PREPARE_AUDIO_PROGRESS") {
    private val parsed: PrepareAudioProgressPayload by lazy {
        parse(payload)
    }

    private fun parse(payload: String): PrepareAudioProgressPayload {
        return JsonConfig.json.decodeFromString<PrepareAudioProgressPayload>(payload)
    }

    val progress: String
        get() = parsed.url
}

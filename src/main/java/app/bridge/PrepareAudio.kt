/*
 * Exposes the payload's url field as fileId, decoded once with JsonConfig on first read.
 */
package app.bridge

import app.model.PrepareAudioPayload

class PrepareAudio(payload: String) : AppMessage(code = "PREPARE_AUDIO") {
    val fileId: String by lazy {
        parse(payload).url
    }

    private fun parse(payload: String): PrepareAudioPayload {
        return JsonConfig.json.decodeFromString<PrepareAudioPayload>(payload)
    }

}

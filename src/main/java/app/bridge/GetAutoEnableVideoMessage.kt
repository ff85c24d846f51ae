/*
 * Carries a GET_AUTO_ENABLE_VIDEO payload, decoded lazily into AutoEnableVideoPayload by the
 * default Json instance rather than JsonConfig.json.
 */
package app.bridge

import app.model.AutoEnableVideoPayload
import kotlinx.serialization.json.Json

internal class GetAutoEnableVideoMessage(
    payload: String
) : AppMessage("GET_AUTO_ENABLE_VIDEO", payload) {
    private val parsed by lazy { parsePayload(payload) }

    private fun parsePayload(s: String): AutoEnableVideoPayload?  =
        Json.decodeFromString(AutoEnableVideoPayload.serializer(), s)
}

/*
 * Carries a CONFIRM_CREATE_CARD payload, decoded lazily into a ShowMMPayload.
 */
package app.bridge

import app.model.ShowMMPayload

internal class ConfirmCreateCardMessage2(payload: String) : AppMessage("CONFIRM_CREATE_CARD", payload) {
    private val parsed by lazy { parseCard(payload) }

    private fun parseCard(s: String): ShowMMPayload? {
        return try {
            // Any Exception from decoding is caught, so a malformed payload leaves parsed null.
            JsonConfig.json.decodeFromString(ShowMMPayload.serializer(), s)
        } catch (e: Exception) {
            null
        }
    }
}

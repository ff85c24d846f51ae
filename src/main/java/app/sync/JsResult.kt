/*
 * Serializable outcome wrapper with a success flag plus an optional JSON value and JsException
 * error, both defaulting to null.
 */
package app.sync

import kotlinx.serialization.json.JsonElement

@kotlinx.serialization.Serializable
@kotlinx.serialization.SerialName("io.rendalia.srscore.JsResult")
data class JsResult (
    val isSuccess: Boolean,
    val value: JsonElement? = null,
    val error: JsException? = null
)

/*
 * Serializable error report whose properties are encoded under the keys className, code, message
 * and stackTrace; every field is nullable.
 */
package app.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("io.rendalia.srscore.JsException")
data class JsException(
    @SerialName("className")
    val errorClass: String?,
    @SerialName("code")
    val errorCode: String?,
    @SerialName("message")
    val errorMessage: String?,
    @SerialName("stackTrace")
    val errorStackTrace: String?,
)

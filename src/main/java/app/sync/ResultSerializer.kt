/*
 * Writes a Kotlin Result in the JsResult shape. A success carries its value as a JSON element
 * built with dataSerializer, and a failure carries details of the throwable. The descriptor is
 * taken from JsResult so that it describes what serialize actually writes.
 */
package app.sync

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json

class ResultSerializer<T>(private val dataSerializer: KSerializer<T>) : KSerializer<Result<T>> {
    override val descriptor: SerialDescriptor = JsResult.serializer().descriptor

    override fun deserialize(decoder: Decoder): Result<T> {
        TODO()
    }

    override fun serialize(encoder: Encoder, value: Result<T>) {
        // The value is encoded through Json.Default, not through the outer encoder's settings.
        // errorCode is filled only when the throwable is an AppError. errorClass is null for
        // classes without a qualified name, such as anonymous ones.
        val jsResult = value.fold(onSuccess = {
            JsResult(
                isSuccess = true,
                value = Json.Default.encodeToJsonElement(serializer = dataSerializer, value = it),
                error = null,
            )
        }, onFailure = {
            JsResult(
                isSuccess = false,
                value = null,
                error = JsException(
                    errorClass = it::class.qualifiedName,
                    errorCode = (it as? AppError)?.code,
                    errorMessage = it.message,
                    errorStackTrace = it.stackTraceToString(),
                )
            )
        })

        encoder.encodeSerializableValue(serializer = JsResult.serializer(), value = jsResult)
    }
}

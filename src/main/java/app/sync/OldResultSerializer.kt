/*
 * Adapts a serializer for T into one for Kotlin Result<T> over JSON. A failure is stored as a
 * small object holding only an error message, and a success is stored exactly as T would be.
 * Decoding reads the whole JSON element first and picks the branch by looking for that message, so
 * both forms share one slot with no type tag.
 */
package app.sync

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

class OldResultSerializer<T>(
    private val dataSerializer: KSerializer<T>
) : KSerializer<Result<T>> {
    /**
     * Reuses the wrapped type's descriptor, so a Result<T> field is described to the format as a
     * plain T.
     */
    override val descriptor: SerialDescriptor = dataSerializer.descriptor

    override fun deserialize(decoder: Decoder): Result<T> {
        return decodeResult(decoder)
    }

    fun decodeResult(decoder: Decoder): Result<T> {
        // A stored failure (a ThrowableResult's errorMessage) comes back as a failure; other input is read as a plain T.
        val element = (decoder as JsonDecoder).decodeJsonElement()
        // Any JSON object whose errorMessage is a non-null primitive counts as a failure; for
        // example {"errorMessage":"timeout"} becomes a failure with message timeout, while a JSON
        // null there falls through to the success branch.
        val message = ((element as? JsonObject)?.get("errorMessage") as? JsonPrimitive)?.contentOrNull
        if (message != null) return Result.failure(Exception(message))
        return Result.success(decoder.json.decodeFromJsonElement(dataSerializer, element))
    }

    override fun serialize(encoder: Encoder, value: Result<T>) {
        // A failure is written as a ThrowableResult carrying the exception's message (or stack trace).
        val exception = value.exceptionOrNull()
        exception?.apply {
            ThrowableResult.serializer().serialize(encoder, ThrowableResult(this.message ?: stackTraceToString()))
        }

        if (value.isSuccess) {
            dataSerializer.serialize(encoder, value.getOrThrow())
        }
    }

    @Serializable
    @SerialName("io.rendalia.srscore.OldResultSerializer.ThrowableResult")
    class ThrowableResult(
        @SerialName("errorMessage") private val message: String
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ThrowableResult) return false

            if (message != other.message) return false

            return true
        }

        override fun hashCode(): Int {
            return message.hashCode()
        }

        override fun toString(): String {
            return "ThrowableResult(message=$message)"
        }
    }
}

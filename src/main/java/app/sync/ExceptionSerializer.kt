/*
 * Serializes any Exception by converting it to a JsException and writing that with JsException's
 * own serializer. The JsException carries the qualified class name, a code, the message and the
 * full stack trace text.
 */
package app.sync

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.descriptors.buildSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object ExceptionSerializer : KSerializer<Exception> {

    /**
     * Building a descriptor this way needs the internal-API opt-in.
     */
    @OptIn(InternalSerializationApi::class)
    override val descriptor: SerialDescriptor =
        buildSerialDescriptor("Exception", StructureKind.OBJECT)

    override fun serialize(encoder: Encoder, value: Exception) {
        // Only AppError supplies a code; every other exception gets an empty code string.
        val ae = when (value) {
            is AppError -> JsException(value::class.qualifiedName, value.code, value.message, value.stackTraceToString())
            else -> JsException(value::class.qualifiedName, "", value.message, value.stackTraceToString())
        }
        // Delegating means the encoded shape is JsException's.
        JsException.serializer().serialize(encoder, ae)
    }

    override fun deserialize(decoder: Decoder): Exception =
        TODO("Deserialization of exceptions is not implemented")
}

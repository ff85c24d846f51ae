package app.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonPrimitive

/**
 * A message's payload as text: a JSON string stays its content, any other JSON value is kept as
 * its JSON text, for the message class to decode. Encoding writes that text back as JSON.
 */
object PayloadSerializer : KSerializer<String> {
    override val descriptor: SerialDescriptor = JsonElement.serializer().descriptor

    override fun deserialize(decoder: Decoder): String {
        val element = (decoder as JsonDecoder).decodeJsonElement()
        return if (element is JsonPrimitive && element.isString) element.content else element.toString()
    }

    override fun serialize(encoder: Encoder, value: String) {
        val element = runCatching { Json.parseToJsonElement(value) }.getOrElse { JsonPrimitive(value) }
        (encoder as JsonEncoder).encodeJsonElement(element)
    }
}

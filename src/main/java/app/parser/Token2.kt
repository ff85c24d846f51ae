/*
 * Describes a parsed token, made of its surface text, its start position, matched terms, flags and
 * inflection components, and gives it a hand-written kotlinx.serialization serializer. Only
 * surface and start are required; the other five elements are optional and have defaults.
 * serialize skips optional elements equal to their defaults unless the format asks for defaults.
 * deserialize reads elements sequentially or by index, marks each one in a bitmask, fills absent
 * optional elements with their defaults and throws MissingFieldException only when surface or
 * start is missing. The descriptor's element order, childSerializers and the indices 0 to 6 used
 * in both methods must stay in step.
 */
@file:Suppress("INVISIBLE_REFERENCE")

package app.parser

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.Serializable
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer

/**
 * surface and start are var, so a Token2 can be changed after construction. The other properties
 * are fixed once built.
 */
@Serializable(with = Token2.TokenSerializer::class)
data class Token2(
    var surface: String,
    var start: Int,
    val terms: List<Term> = mutableListOf(),
    val unrecognized: Boolean = false,
    val forceReading: Boolean = false,
    val html: Boolean = false,
    val construction: List<InflectionComponent> = arrayListOf(),
) {
    @OptIn(ExperimentalSerializationApi::class, InternalSerializationApi::class)
    object TokenSerializer : GeneratedSerializer<Token2> {
        /**
         * These list serializers are shared by the descriptor, childSerializers, serialize and
         * deserialize. They must be declared above descriptor, because object properties
         * initialize in order and descriptor reads their descriptors.
         */
        private val termsSerializer = ListSerializer(Term.serializer())
        private val constructionSerializer = ListSerializer(InflectionComponent.serializer())

        override fun serialize(encoder: Encoder, value: Token2) {
            val output = encoder.beginStructure(descriptor)

            output.encodeStringElement(descriptor, 0, value.surface)
            output.encodeIntElement(descriptor, 1, value.start)
            // Optional elements are written only when they differ from their defaults
            // or the format asks for defaults to be encoded.
            if (output.shouldEncodeElementDefault(descriptor, 2) || value.terms != mutableListOf<Term>()) {
                output.encodeSerializableElement(descriptor, 2, termsSerializer, value.terms)
            }
            if (output.shouldEncodeElementDefault(descriptor, 3) || value.unrecognized) {
                output.encodeBooleanElement(descriptor, 3, value.unrecognized)
            }
            if (output.shouldEncodeElementDefault(descriptor, 4) || value.forceReading) {
                output.encodeBooleanElement(descriptor, 4, value.forceReading)
            }
            if (output.shouldEncodeElementDefault(descriptor, 5) || value.html) {
                output.encodeBooleanElement(descriptor, 5, value.html)
            }
            // List equality compares contents, so any empty terms or construction list matches the
            // fresh empty list and is omitted unless defaults are requested.
            if (output.shouldEncodeElementDefault(descriptor, 6) || value.construction != arrayListOf<InflectionComponent>()) {
                output.encodeSerializableElement(descriptor, 6, constructionSerializer, value.construction)
            }
            output.endStructure(descriptor)
        }

        /**
         * The serial name "io.rendalia.srscore.parsing.Token" differs from the class name Token2.
         * Elements 2 to 6 are optional, which lets input leave them out without a
         * MissingFieldException.
         */
        override val descriptor: SerialDescriptor = buildClassSerialDescriptor("io.rendalia.srscore.parsing.Token") {
            element("surface", String.serializer().descriptor)
            element("start", Int.serializer().descriptor)
            element("terms", termsSerializer.descriptor, isOptional = true)
            element("unrecognized", Boolean.serializer().descriptor, isOptional = true)
            element("forceReading", Boolean.serializer().descriptor, isOptional = true)
            element("html", Boolean.serializer().descriptor, isOptional = true)
            element("construction", constructionSerializer.descriptor, isOptional = true)
        }

        /**
         * The entries must line up with the descriptor indices 0 to 6, which is why
         * Boolean.serializer() appears three times for indices 3, 4 and 5.
         */
        override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
            String.serializer(), Int.serializer(), termsSerializer,
            Boolean.serializer(), Boolean.serializer(), Boolean.serializer(),
            constructionSerializer
        )

        override fun deserialize(decoder: Decoder): Token2 {
            val dec = decoder.beginStructure(descriptor)

            // Bit i is set once element i has been read.
            var seen = 0

            var surface: String? = null
            var start: Int? = null

            // The two lists stay null to mean "not read" and are replaced by empty lists when the
            // token is built.
            var terms: List<Term>? = null
            // The flags start at their constructor defaults, so a flag absent from the input
            // already holds the right value without checking its bit.
            var unrecognized = false
            var forceReading = false
            var html = false
            var construction: List<InflectionComponent>? = null

            // In sequential mode all seven elements are read in order, and seen becomes 127, which
            // is 0b1111111 with one bit for each element.
            if (dec.decodeSequentially()) {
                surface = dec.decodeStringElement(descriptor, 0)
                start = dec.decodeIntElement(descriptor, 1)
                // The previous value passed here is still null, because nothing has been decoded
                // before this line.
                terms = dec.decodeSerializableElement(descriptor, 2, termsSerializer, terms)
                unrecognized = dec.decodeBooleanElement(descriptor, 3)
                forceReading = dec.decodeBooleanElement(descriptor, 4)
                html = dec.decodeBooleanElement(descriptor, 5)
                construction = dec.decodeSerializableElement(descriptor, 6, constructionSerializer, construction)
                seen = 127
            } else {
                listLoop@ while (true) {
                    when (val i: Int = dec.decodeElementIndex(descriptor)) {
                        CompositeDecoder.DECODE_DONE -> break@listLoop
                        0 -> {
                            surface = dec.decodeStringElement(descriptor, 0)
                            seen = (seen or 1)
                        }
                        1 -> {
                            start = dec.decodeIntElement(descriptor, 1)
                            seen = (seen or (1 shl 1))
                        }
                        2 -> {
                            terms = dec.decodeSerializableElement(descriptor, 2, termsSerializer, terms)
                            seen = (seen or (1 shl 2))
                        }
                        3 -> {
                            unrecognized = dec.decodeBooleanElement(descriptor, 3)
                            seen = (seen or (1 shl 3))
                        }
                        4 -> {
                            forceReading = dec.decodeBooleanElement(descriptor, 4)
                            seen = (seen or (1 shl 4))
                        }
                        5 -> {
                            html = dec.decodeBooleanElement(descriptor, 5)
                            seen = (seen or (1 shl 5))
                        }
                        6 -> {
                            construction = dec.decodeSerializableElement(descriptor, 6, constructionSerializer, construction)
                            seen = (seen or (1 shl 6))
                        }
                        else -> throw UnknownFieldException(i)
                    }
                }
            }
            dec.endStructure(descriptor)

            // Only bits 0 and 1 are required, because only surface and start lack defaults. For
            // example, input with surface and terms gives seen 5, and 5 and 3 is 1, so the branch
            // below reports "start".
            if ((seen and 0x00000003) == 0x00000003) {
                // When terms or construction was never read, it falls back to a new empty list,
                // matching the constructor defaults.
                return Token2(
                    surface = surface!!,
                    start = start!!,
                    terms = terms ?: mutableListOf(),
                    unrecognized = unrecognized,
                    forceReading = forceReading,
                    html = html,
                    construction = construction ?: arrayListOf()
                )

            } else {
                // The names collected here follow the descriptor's element names, so a missing
                // surface or start is reported under those names together with the serial name.
                val missingFields = ArrayList<String>()
                if ((seen and 0x00000001) == 0) missingFields.add("surface")
                if ((seen and 0x00000002) == 0) missingFields.add("start")
                throw MissingFieldException(missingFields, descriptor.serialName)
            }
        }
    }
}

/*
 * Writes and reads a conjugation suffix string paired with an integer skip count through
 * kotlinx.serialization, using the hand-written serializer that the @Serializable(with = ...)
 * annotation attaches to the class. serialize emits the two values as elements 0 and 1 of a
 * two-element class descriptor. deserialize reads them in fixed order when the decoder allows
 * sequential decoding, otherwise by index in whatever order the input gives. It records each
 * element read in a bitmask and throws MissingFieldException unless both were present, since
 * neither field has a default.
 */
@file:Suppress("INVISIBLE_REFERENCE")

package app.parser

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.Serializable
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer

@Serializable(with = ConjugationSuffixSkipCount.ConjugationSuffixSkipCountSerializer::class)
data class ConjugationSuffixSkipCount(val conjugationSuffix: String, val skipCount: Int) {
    @OptIn(ExperimentalSerializationApi::class, InternalSerializationApi::class)
    object ConjugationSuffixSkipCountSerializer : GeneratedSerializer<ConjugationSuffixSkipCount> {
        override fun serialize(encoder: Encoder, value: ConjugationSuffixSkipCount) {
            val output = encoder.beginStructure(descriptor)

            output.encodeStringElement(descriptor, 0, value.conjugationSuffix)
            output.encodeIntElement(descriptor, 1, value.skipCount)
            output.endStructure(descriptor)
        }

        /**
         * The serial name here, not the Kotlin class name, is what MissingFieldException reports.
         * The element order fixes the indices 0 and 1 that serialize and deserialize use.
         */
        override val descriptor: SerialDescriptor = buildClassSerialDescriptor("io.rendalia.srscore.parsing.ConjugationSuffixSkipCount") {
            element("conjugationSuffix", String.serializer().descriptor)
            element("skipCount", Int.serializer().descriptor)
        }

        /**
         * The entries must follow the descriptor's element order, String for index 0 and Int for
         * index 1.
         */
        override fun childSerializers(): Array<KSerializer<*>> = arrayOf(String.serializer(), Int.serializer())

        override fun deserialize(decoder: Decoder): ConjugationSuffixSkipCount {
            val dec = decoder.beginStructure(descriptor)
            // Bit i is set once element i has been read.
            var seen =0
            var conjugationSuffix: String? = null
            var skipCount: Int? = null

            // When the format guarantees that every element arrives in descriptor order, both are
            // read directly and seen is set to 3, meaning both bits are set.
            if (dec.decodeSequentially()) {
                conjugationSuffix = dec.decodeStringElement(descriptor, 0)
                skipCount = dec.decodeIntElement(descriptor, 1)
                seen = 0x00000003
            } else {
                loop@ while (true) {
                    when (val i: Int = dec.decodeElementIndex(descriptor)) {
                        CompositeDecoder.DECODE_DONE -> break@loop
                        0 -> {
                            conjugationSuffix = dec.decodeStringElement(descriptor, 0)
                            seen = seen or 0x00000001
                        }
                        1 -> {
                            skipCount = dec.decodeIntElement(descriptor, 1)
                            seen = seen or 0x00000002
                        }
                        else -> throw kotlinx.serialization.UnknownFieldException(i)
                    }
                }
            }
            dec.endStructure(descriptor)
            // For example, input holding only skipCount leaves seen at 2, and 2 and 3 is 2, which
            // is not 3, so missingFields becomes ["conjugationSuffix"].
            if ((seen and 0x00000003) != 0x00000003) {
                val missingFields = ArrayList<String>()
                if ((seen and 0x00000001) == 0) missingFields.add("conjugationSuffix")
                if ((seen and 0x00000002) == 0) missingFields.add("skipCount")
                throw MissingFieldException(missingFields, descriptor.serialName)
            }
            // The !! assertions cannot fail here, because passing the check above means both
            // variables were assigned.
            return ConjugationSuffixSkipCount(
                conjugationSuffix = conjugationSuffix!!,
                skipCount = skipCount!!
            )
        }
    }
}

/*
 * Maps strings to integers by walking a serialized automaton stored back to front. Each node ends
 * in a header byte, preceded by a two-byte entry count and fixed-size entries of character, target
 * node offset and value. Construction copies the root node's entries into two tables indexed by
 * character code, so lookup resolves the first character directly and binary-searches each later
 * node. The result is the sum of the values along the path, returned only if the last node reached
 * is final.
 */
package app.fst

import app.codec.BytesReader
import app.io.InputSource
import app.resource.TrieCursor

/**
 * Read-only map from strings to integers, stored as a byte array that is walked backwards
 * from its last byte.
 */
class FstMap(private val fstData: ByteArray) {

    /**
     * Target node position for each first character, or -1 when the root has no entry for it.
     */
    private val primaryValues = IntArray(65536)

    /**
     * Value added to the sum when the key starts with that character.
     */
    private val secondaryValues = IntArray(65536)

    /**
     * Must come after both table declarations, because initializers run in declaration order.
     */
    init {
        this.loadTables()
    }

    constructor(input: InputSource) : this(BytesReader.readBytes(input))

    private fun readOffset(position: Int, valueSize: Int, offsetSize: Int): Int {
        return ByteReader.readUnsignedBytes(this.fstData, position - valueSize, offsetSize)
    }

    private fun readChar(position: Int, valueSize: Int, offsetSize: Int): Char {
        return ByteReader.readUnsignedShort(this.fstData, position - (valueSize + offsetSize)).toChar()
    }

    private fun readValue(position: Int, valueSize: Int, offsetSize: Int): Int {
        return ByteReader.readUnsignedBytes(this.fstData, position, valueSize)
    }

    // The root node's entries are loaded into per-character tables for direct lookup of the first character.
    private fun loadTables() {
        this.primaryValues.fill(-1)
        this.secondaryValues.fill(-1)
        val array = this.fstData
        val length = array.size - 1
        val header: Int = ByteReader.readByte(array, length).toInt()
        val offsetSize: Int = (3 and header) + 1
        val valueSize: Int = (header and 24) shr 3
        var position: Int = length - 1
        var remaining: Int = ByteReader.readUnsignedShort(array, position)
        position -= 2
        // Each entry spans valueSize + offsetSize + 2 bytes and is read from its value backwards
        // to its character.
        while (remaining > 0) {
            val offsetPosition = position - valueSize
            val value: Int = ByteReader.readUnsignedBytes(array, position, valueSize)
            val charPosition = offsetPosition - offsetSize
            val offset: Int = ByteReader.readUnsignedBytes(array, offsetPosition, offsetSize)
            val nextPosition = charPosition - 2

            val char = ByteReader.readUnsignedShort(array, charPosition).toChar()
            position = nextPosition
            this.primaryValues[char.code] = offset
            this.secondaryValues[char.code] = value
            remaining--
        }
    }

    fun lookup(input: String): Int {
        val length = input.length
        val array = this.fstData
        var result = 0
        var previous = true
        var position: Int = array.size - 1
        var index = 0
        while (true) {
            val header = ByteReader.readByte(array, position).toInt()
            // Header bits 0-1 give the offset width minus one, bits 3-4 give the value width and
            // bit 7 marks a final node; header 0x8A gives offsetSize 3, valueSize 1, final.
            val offsetSize = (header and 3) + 1
            val valueSize = (header and 24) shr 3
            val isFinal = (header and 128) != 0
            val countPosition = position - 1
            if (index == length) {
                // A key that ends on a non-final node yields 0, and an empty key always yields 0.
                return if (isFinal) result else 0
            }
            val c = input[index]
            if (index == 0) {
                position = this.primaryValues[c.code]
                if (position == -1) {
                    return -1
                }
                result += this.secondaryValues[c.code]
            } else {
                // Holds the entry count first, then serves as the lower bound of the binary search.
                var low: Int = ByteReader.readUnsignedShort(array, countPosition)
                val entriesEnd = countPosition - 2
                if (low == 0) {
                    return -1
                }
                var high = low - 1
                low = 0
                while (true) {
                    if (low > high) {
                        previous = false
                        break
                    }
                    val middle = (high - low) / 2 + low
                    val entry = entriesEnd - (valueSize + offsetSize + 2) * middle
                    val readChar = this.readChar(entry, valueSize, offsetSize)
                    if (readChar == c) {
                        position = this.readOffset(entry, valueSize, offsetSize)
                        result += this.readValue(entry, valueSize, offsetSize)
                        break
                    }
                    // Stored characters decrease as the entry index grows, so a larger stored
                    // character moves the search toward higher indexes.
                    if (readChar > c) {
                        low = middle + 1
                    } else {
                        high = middle - 1
                    }
                }

            }
            // previous is cleared only when the binary search finds no matching character, which
            // ends the lookup with -1.
            if (previous) {
                index++
                continue
            }
            return -1
        }
    }

    companion object {
        /**
         * Builds a map from the resource named fst.bin, opened through the resolver.
         */
        fun load(resolver: TrieCursor): FstMap {
            return FstMap(resolver.open("fst.bin"))
        }
    }
}

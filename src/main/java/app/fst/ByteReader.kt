/*
 * Reads single bytes and big-endian unsigned integers from a byte array. Each value is addressed
 * by the index of its last byte, which lets callers walk an array backwards.
 */
package app.fst

object ByteReader {
    fun readByte(array: ByteArray, index: Int): Byte {
        return array[index]
    }

    /** Reads a big-endian unsigned integer of [size] bytes whose last byte is at [index]. */
    fun readUnsignedBytes(bytes: ByteArray, index: Int, size: Int): Int {
        // Each byte is widened through UByte, so it adds 0..255 and never a sign. For example,
        // bytes 0x01, 0xFF with index on 0xFF and size 2 give 256 + 255 = 511.
        return when (size) {
            0 -> 0
            1 -> bytes[index].toUByte().toInt()
            2 -> {
                var num = bytes[index - 1].toUByte().toInt() shl 8
                num += bytes[index].toUByte().toInt()
                num
            }
            3 -> {
                var num = bytes[index - 2].toUByte().toInt() shl 16
                num += bytes[index - 1].toUByte().toInt() shl 8
                num += bytes[index].toUByte().toInt()
                num
            }
            4 -> {
                var num = bytes[index - 3].toUByte().toInt() shl 24
                num += bytes[index - 2].toUByte().toInt() shl 16
                num += bytes[index - 1].toUByte().toInt() shl 8
                num += bytes[index].toUByte().toInt()
                num
            }
            else -> throw RuntimeException("Illegal int byte size: $size")
        }
    }

    /**
     * Gives the same result as readUnsignedBytes with size 2, in the range 0..65535.
     */
    fun readUnsignedShort(bytes: ByteArray, index: Int): Int {
        val byte1 = bytes[index - 1].toUByte().toInt()
        val byte2 = bytes[index].toUByte().toInt()
        return (byte1 shl 8) + byte2
    }
}

/*
 * Reads a size with readSize, then a byte array of that length.
 */
package app.codec

import app.io.InputSource
import app.io.readByteArray
import app.io.readSize

object BytesReader {

    fun readBytes(input: InputSource): ByteArray {
        val length = readSize(input)
        return readByteArray(input, length)
    }
}

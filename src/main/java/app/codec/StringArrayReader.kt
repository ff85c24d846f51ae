/*
 * Reads a size-prefixed array of strings, each with its own readLength prefix; readStringMatrix
 * reads an outer size, then that many such arrays.
 */
package app.codec

import app.io.InputSource
import app.io.readLength
import app.io.readSize
import app.io.readString

object StringArrayReader {

    fun readStringArray(input: InputSource): Array<String> {
        val size = readSize(input)
        return Array(size) {
            readString(input, readLength(input))
        }
    }

    fun readStringMatrix(input: InputSource): Array<Array<String>> {
        val size = readSize(input)
        return Array(size) {
            readStringArray(input)
        }
    }
}

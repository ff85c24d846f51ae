/*
 * Decodes arrays of int arrays from an InputSource, each inner array carrying its own size prefix.
 * readIntMatrix reads an outer count first, while readSparseIntMatrix reads a size followed by
 * index/array pairs and leaves unlisted rows null.
 */
package app.codec

import app.io.InputSource
import app.io.readIntArray
import app.io.readSize

object IntArrayReader {

    private fun readIntArray(s: InputSource): IntArray {
        val length = readCount(s)
        return readIntArray(s, length)
    }

    private fun readCount(s: InputSource): Int {
        return readSize(s)
    }

    fun readIntMatrix(input: InputSource): Array<IntArray> {
        val length = readSize(input)
        return readIntMatrixOfLength(input, length)
    }

    fun readIntMatrixOfLength(input: InputSource, length: Int): Array<IntArray> {
        return Array(length) {
            readIntArray(input)
        }
    }

    fun readSparseIntMatrix(input: InputSource): Array<IntArray?> {
        val size = readCount(input)
        val matrix = arrayOfNulls<IntArray>(size)
        // Index/array pairs follow until a negative index ends the list.
        while (true) {
            val index = readCount(input)
            if (index < 0) {
                break
            }
            // An index at or above size fails with IllegalArgumentException, and a repeated index
            // overwrites the earlier row.
            require(index < size) { "Index $index out of range for size $size" }
            matrix[index] = readIntArray(input)
        }
        return matrix
    }
}

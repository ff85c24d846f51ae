/*
 * Builds a korlibs CompressionMethod on top of java.util.zip's Inflater and Deflater, both in raw
 * mode with no zlib header or checksum. Each call streams through 64 KiB buffers: it reads from
 * the BitReader, feeds the engine, writes whatever the engine produces to the async output, and
 * ends the native engine in finally.
 */
package compression

import korlibs.io.stream.AsyncOutputStream
import korlibs.io.compression.CompressionMethod
import korlibs.io.compression.CompressionContext
import korlibs.io.compression.util.BitReader
import java.util.zip.Deflater
import java.util.zip.Inflater

object Codecs {
  fun createCodec(windowBits: Int) : CompressionMethod {
    return object : CompressionMethod {
      override suspend fun uncompress(input: BitReader, output: AsyncOutputStream) {
        val inBuf = ByteArray(65536)
        val buf = ByteArray(65536)
        val inflater = Inflater(true)
        var read = 0;
        try {
          while (!inflater.finished()) {
            if (inflater.needsInput()) {
              read = input.read(inBuf, 0, inBuf.size)
              if (read <= 0) {
                break // forget the missing bytes
              }
              inflater.setInput(inBuf, 0, read)
            }
            val count = inflater.inflate(buf)
            if (count > 0) {
              output.write(buf, 0, count)
            }
          }
        } finally {
          // hand the bytes the inflater did not consume back to the input
          val remaining = inflater.remaining
          // If the last read filled 1000 bytes and the inflater left 200 unconsumed, bytes 800 to
          // 999 of inBuf go back to the reader; with no read at all, read and remaining are both
          // 0.
          input.returnToBuffer(inBuf, read - remaining, remaining)
          inflater.end()
        }
      }

      override suspend fun compress(input: BitReader, output: AsyncOutputStream, params: CompressionContext) {
        val inBuf = ByteArray(65536)
        val buf = ByteArray(65536)
        val deflater = Deflater(params.level, true)
        try {
          do {
            if (deflater.needsInput()) {
              val read = input.read(inBuf, 0, inBuf.size)
              if (read <= 0) {
                // Once input runs out, finish() is called, but the loop keeps calling deflate
                // until finished(), so buffered data and the final block still reach the output.
                deflater.finish()
              } else {
                deflater.setInput(inBuf, 0, read)
              }
            }
            val count = deflater.deflate(buf)
            if (count > 0) {
              output.write(buf, 0, count)
            }
          } while (!deflater.finished())
        } finally {
          deflater.end()
        }
      }
    }
  }
}

/*
 * Holds one shared codec, created on first access with window bits 15.
 */
package compression

import korlibs.io.compression.CompressionMethod

object DefaultCodecs {
  val codec : CompressionMethod by lazy { Codecs.createCodec(DEFAULT_WINDOW_BITS) }
  private const val DEFAULT_WINDOW_BITS: Int = 15
}

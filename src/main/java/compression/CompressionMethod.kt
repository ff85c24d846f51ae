/*
 * Provides a GZIP compression method as the companion of an abstract GZIPBase subclass, backed by
 * the shared lazily created codec.
 */
package compression

import korlibs.io.compression.deflate.GZIPBase

abstract class CompressionMethod(codec: () -> korlibs.io.compression.CompressionMethod) : GZIPBase(true, codec) {
  /**
   * GZIP compression method.
   */
  companion object GZIP : CompressionMethod({ DefaultCodecs.codec }) {

    override fun toString(): String {
      return "GZIP"
    }
  }
}

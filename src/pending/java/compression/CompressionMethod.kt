package compression

import codec.Codec

abstract class CompressionMethod(codec: () -> Codec) : CompressionBase(true, codec) {
  /**
   * GZIP compression method.
   */
  companion object GZIP : CompressionMethod({ DefaultCodecs.codec }) {

    override fun toString(): String {
      return "GZIP"
    }
  }
}

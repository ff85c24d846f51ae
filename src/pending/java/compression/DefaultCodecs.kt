package compression

import codec.Codec

object DefaultCodecs {
  val codec : Codec by lazy { Codecs.createCodec(DEFAULT_WINDOW_BITS) }
  private const val DEFAULT_WINDOW_BITS: Int = 15
}

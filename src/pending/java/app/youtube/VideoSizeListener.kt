package app.youtube

import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import k0.o1_2

/**
 * Copies each reported video width and height into the two holders.
 */
class VideoSizeListener internal constructor(
    val width: o1_2,
    val height: o1_2,
) : Player.Listener {
    override fun onVideoSizeChanged(size: VideoSize) {
        setVideoWidth(width, size.width)
        setVideoHeight(height, size.height)
    }
}

/*
 * Player listener that hands every reported video width and height to setVideoWidth and
 * setVideoHeight, along with the Compose states it exposes.
 */
package app.youtube

import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.compose.runtime.MutableState

class VideoSizeListener internal constructor(
    val width: MutableState<Int>,
    val height: MutableState<Int>,
) : Player.Listener {
    override fun onVideoSizeChanged(size: VideoSize) {
        setVideoWidth(width, size.width)
        setVideoHeight(height, size.height)
    }
}

/*
 * Records video through saveVideo, passing the player, surface, config, URL and target file along
 * with the end time from a RecordVideoMessage, and returns the File that saveVideo produces.
 */
package app.youtube

import android.view.SurfaceView
import androidx.media3.exoplayer.ExoPlayer
import app.bridge.AppMessage
import app.bridge.RecordVideoMessage
import app.player.PlayerConfig
import kotlinx.coroutines.CoroutineScope
import java.io.File

class PlayerLoader(
    private val view: SurfaceView,
    private val player: ExoPlayer,
    private val message: AppMessage,
    private val file: File,
    private val config: PlayerConfig,
    private val url: String,
) : SuspendingJob<File> {
    override suspend fun invokeScoped(scope: CoroutineScope) =
        saveVideo(
            config = config,
            url = url,
            view = view,
            player = player,
            endTime = (message as RecordVideoMessage).endTime,
            file = file
        )
}

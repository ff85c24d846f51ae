/*
 * Calls getDirectVideoUrl with the file id from a PrepareAudio message and discards any returned
 * value, so only the call's side effects remain.
 */
package app.youtube

import android.content.Context
import app.bridge.AppMessage
import app.bridge.PrepareAudio
import kotlinx.coroutines.CoroutineScope

class ValueSaver(
    private val context: Context,
    private val message: AppMessage,
) : SuspendingJob<Unit> {
    override suspend fun invokeScoped(scope: CoroutineScope) {
        getDirectVideoUrl(
            context = context,
            videoId = (message as PrepareAudio).fileId
        )
    }
}

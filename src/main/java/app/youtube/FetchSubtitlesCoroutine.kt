/*
 * Builds a block returning the view model's subtitle Result for the file's absolute path, with the
 * message's front field as language.
 */
package app.youtube

import app.bridge.AppMessage
import app.bridge.GenerateSubtitlesMessage
import java.io.File
import kotlinx.coroutines.CoroutineScope

fun FetchSubtitlesCoroutine(
    viewModel: YoutubeScreenState,
    file: File,
    message: AppMessage,
): suspend CoroutineScope.() -> Result<String> = {
    viewModel.getSubtitles(
        filePath = file.absolutePath,
        language = (message as GenerateSubtitlesMessage).front,
    )
}

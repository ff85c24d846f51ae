/*
 * Copies a time range of the source file into the target, using the times of a RecordVideoMessage,
 * then returns the target file.
 */
package app.youtube

import app.bridge.AppMessage
import app.bridge.RecordVideoMessage
import kotlinx.coroutines.CoroutineScope
import java.io.File

class FileCopier(
    private val target: File,
    private val message: AppMessage,
    private val source: File,
) : SuspendingJob<File> {
    override suspend fun invokeScoped(scope: CoroutineScope): File {
        val data = message as RecordVideoMessage
        copyChunk(source, target, data.endTime, data.startTime)
        return target
    }
}

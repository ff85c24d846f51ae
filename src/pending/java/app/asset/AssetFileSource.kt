package app.asset

import bytes.bytesResult
import context.currentContext
import data.Request
import dispatch.ioDispatcher
import io.doIo
import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import request.currentRequest
import request.requestLength
import ui.AssetInfo
import ui.AssetSource
import ui.Bytes
import ui.ReadRequest

class AssetFileSource : AssetSource() {
    override suspend fun listAssets(name: String): Flow<AssetInfo> = currentContext().let { context ->
        flow<AssetInfo> {
            val path = name.trimStart('/')
            val children = context.assets.list(path)?.toList() ?: emptyList()
            // An info is built for each child, but nothing is emitted.
            children.map { child -> entryInfo(child) }
        }.flowOn(Dispatchers.ioDispatcher)
    }

    override suspend fun readBytes(name: String, request: ReadRequest): Bytes {
        val bytes = openStream(name, currentRequest())
        return bytes.bytesResult(request.options())
    }

    override suspend fun openStream(name: String, request: Request): ByteArray {
        val context = currentContext()
        return doIo {
            context.assets.open(name.trimStart('/')).use { input ->
                input.skip(request.offset)
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(16 * 1024)
                // Bytes still to read run from the offset up to requestLength; a length of 100
                // with offset 30 leaves 70.
                var remaining = requestLength(request) - request.offset
                while (remaining >= 0L) {
                    // Each read is capped at the smaller of the 16 KiB buffer and what remains.
                    val count = input.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
                    // End of stream, or a zero-length read once nothing remains, ends the loop.
                    if (count <= 0) break
                    output.write(buffer, 0, count)
                    remaining -= count
                }
                output.toByteArray()
            }
        }
    }

    override suspend fun describe(name: String): AssetInfo {
        val context = currentContext()
        return doIo {
            val path = name.trimStart('/')
            try {
                // Only a path with children counts as a directory; an empty listing is opened as a
                // file.
                val isDir = context.assets.list(path)?.isNotEmpty() == true
                if (isDir) fileInfo(name, directory = true, size = 0L)
                else context.assets.openFd(path).use { fd -> fileInfo(name, directory = false, size = fd.length) }
            } catch (e: IOException) {
                missingInfo(name)
            }
        }
    }
}

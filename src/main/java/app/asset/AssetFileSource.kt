/*
 * Exposes the Android app's bundled assets, reached through the context from ContextProvider, as a
 * korio file system. Listing, reading and stat all strip leading slashes, so "/img/a.png" and
 * "img/a.png" name the same asset, and each does its asset access on Dispatchers.IO. open loads
 * the whole asset through readRange and wraps the bytes in memory.
 */
package app.asset

import app.context.ContextProvider
import korlibs.io.file.Vfs
import korlibs.io.file.VfsFile
import korlibs.io.file.VfsOpenMode
import korlibs.io.file.VfsStat
import korlibs.io.stream.AsyncStream
import korlibs.io.stream.openAsync
import korlibs.io.util.LONG_ZERO_TO_MAX_RANGE
import korlibs.io.util.endExclusiveClamped
import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext

/** The app's bundled assets as a korio file system (korio's Android resources Vfs). */
class AssetFileSource : Vfs() {
    override suspend fun listFlow(name: String): Flow<VfsFile> = ContextProvider.getContext().let { context ->
        flow<VfsFile> {
            val path = name.trimStart('/')
            // A null listing is treated as empty, so the flow emits nothing.
            val children = context.assets.list(path)?.toList() ?: emptyList()
            // Children are joined onto the stripped path, so "img" with child "a.png" becomes
            // "img/a.png".
            children.map { child -> file("$path/$child") }.forEach { emit(it) }
        }.flowOn(Dispatchers.IO)
    }

    override suspend fun open(name: String, request: VfsOpenMode): AsyncStream {
        // The full range is read into memory, so the request mode only shapes the in-memory
        // stream.
        val bytes = readRange(name, LONG_ZERO_TO_MAX_RANGE)
        return bytes.openAsync(request.cmode)
    }

    override suspend fun readRange(name: String, request: LongRange): ByteArray {
        val context = ContextProvider.getContext()
        return withContext(Dispatchers.IO) {
            context.assets.open(name.trimStart('/')).use { input ->
                input.skip(request.start)
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(16 * 1024)
                // For a range of 10..19, remaining starts at 10 and counts down as bytes arrive.
                var remaining = request.endExclusiveClamped - request.start
                while (remaining >= 0L) {
                    // Each read is capped by both the buffer size and the bytes still wanted; a
                    // zero or negative count means end of stream.
                    val count = input.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
                    if (count <= 0) break
                    output.write(buffer, 0, count)
                    remaining -= count
                }
                output.toByteArray()
            }
        }
    }

    override suspend fun stat(name: String): VfsStat {
        val context = ContextProvider.getContext()
        return withContext(Dispatchers.IO) {
            val path = name.trimStart('/')
            try {
                // A file and an empty folder both list as empty, so only a non-empty listing
                // counts as a directory.
                val isDir = context.assets.list(path)?.isNotEmpty() == true
                if (isDir) createExistsStat(name, isDirectory = true, size = 0L)
                else try {
                    context.assets.openFd(path).use { fd -> createExistsStat(name, isDirectory = false, size = fd.length) }
                } catch (e: IOException) {
                    // openFd fails on compressed assets, so the size then comes from available()
                    // on an opened stream.
                    context.assets.open(path).use { input -> createExistsStat(name, isDirectory = false, size = input.available().toLong()) }
                }
            } catch (e: IOException) {
                // Any IOException from listing or opening reports the path as not existing.
                createNonExistsStat(name)
            }
        }
    }
}

/*
 * Picks an archive, checks that it is a ZIP and opens it as a zip virtual filesystem.
 * prepareInstallation picks one file with FileKit, rejects it above 80 MiB and wraps its name,
 * bytes and PlatformFile into NamedContent. isZipFile and checkStreamSize test that content,
 * falling back to the content resolver when fewer than four bytes are in memory. extractArchive
 * opens in-memory bytes directly, or copies the resolver stream to a cache temp file when the
 * bytes are empty. Every fallback path casts the tag back to PlatformFile.
 */
package app.sync

import korlibs.io.file.VfsFile
import korlibs.io.file.std.VfsFileFromData
import korlibs.io.file.std.localVfs
import korlibs.io.file.std.openAsZip
import app.context.ContextProvider
import app.errors.InstallationException
import io.github.vinceglb.filekit.core.FileKit
import io.github.vinceglb.filekit.core.PickerMode
import io.github.vinceglb.filekit.core.PickerType
import io.github.vinceglb.filekit.core.PlatformFile
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun isZipFile(content: NamedContent): Boolean {
    // With four or more bytes in memory, the ZIP local-header signature "PK\x03\x04" is checked
    // directly.
    return if (content.content.size >= 4) {
        content.content[0].toInt() == 'P'.code &&
                content.content[1].toInt() == 'K'.code &&
                content.content[2].toInt() == 0x03 &&
                content.content[3].toInt() == 0x04
    } else {
        val context = ContextProvider.getContext()
        // The cast throws if the tag is null or not a PlatformFile.
        val file = content.tag as PlatformFile
        val stream = context.contentResolver.openInputStream(file.uri)
        println("stream has size ${stream?.available()}")
        val streamHasSize = stream != null && stream.available() >= 4
        val headerBytesRead = ByteArray(4)
        stream?.read(headerBytesRead)
        stream?.close()
        println("reading first 4 bytes ${headerBytesRead.toList()}")
        // streamHasSize also covers a null stream, where the header buffer stays all zero bytes.
        streamHasSize && headerBytesRead[0].toInt() == 'P'.code &&
                headerBytesRead[1].toInt() == 'K'.code &&
                headerBytesRead[2].toInt() == 0x03 &&
                headerBytesRead[3].toInt() == 0x04
    }
}

suspend fun checkStreamSize(content: NamedContent): Boolean {
    return if (content.content.size >= 4) {
        true
    } else if (content.tag == null) {
        false
    } else {
        val context = ContextProvider.getContext()
        val file = content.tag as PlatformFile
        var streamHasSize = false
        withContext(Dispatchers.IO) {
            val stream = context.contentResolver.openInputStream(file.uri)
            println("stream has size ${stream?.available()}")
            streamHasSize = stream != null && stream.available() >= 4
            stream?.close()
        }
        streamHasSize
    }
}

suspend fun extractArchive(content: NamedContent): VfsFile {
    // Content of one to three bytes still goes down this in-memory path, unlike in isZipFile.
    return if (content.content.isNotEmpty()) {
        val stream = VfsFileFromData(content.content, "zip")
        stream.openAsZip()
    } else {
        val context = ContextProvider.getContext()
        val tempFile = File.createTempFile("temp", null, context.cacheDir)
        val file = content.tag as PlatformFile
        val stream = context.contentResolver.openInputStream(file.uri)
        // Copy the picked file into the cache so it can be loaded from a path
        withContext(Dispatchers.IO) {
            val outputStream = FileOutputStream(tempFile)
            stream?.copyTo(outputStream)
            stream?.close()
            outputStream.close()
        }
        // localVfs on the temp path lets openAsZip read the archive from disk.
        val config = localVfs(tempFile.absolutePath)
        config.openAsZip()
    }
}

// Handles picking and reading the ZIP file content
suspend fun prepareInstallation(uri: Any?, mimeType: String?, extensions: List<String>): Result<NamedContent> {
    val pickedFile = FileKit.pickFile(
        type = PickerType.File(extensions.map { if (it.startsWith(".")) it.substring(1) else it }),
        mode = PickerMode.Single
    ) ?: return Result.failure(Exception("No file selected for installation."))
    val context = ContextProvider.getContext()
    val fd = context.contentResolver.openFileDescriptor(pickedFile.uri, "r")
    // When no descriptor opens, the size is -1, which passes the limit check.
    val size = fd?.statSize ?: -1L
    fd?.close()
    val zipBytes = when {
        // The limit is 83,886,080 bytes, so a 90,000,000-byte file fails here before any bytes are
        // read.
        size > 80 * 1024 * 1024 -> return Result.failure(InstallationException("File is too large (${size} bytes). Please zip or choose a smaller file."))
        else -> pickedFile.readBytes()
    }

    // The PlatformFile becomes the tag that the fallback paths later cast back.
    return Result.success(NamedContent(pickedFile.name, zipBytes, pickedFile))
}

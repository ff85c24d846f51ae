/*
 * Top-level helpers list, size, read, write and delete files under the database directory that
 * DatabaseDirs gives for a platform context. Each function resolves its relative path argument
 * against that directory and works through the file system returned by
 * DatabaseDirs.getDefaultZone(), so callers pass relative paths such as those from buildPath.
 * saveFile creates missing parent directories before writing and logs IOExceptions instead of
 * throwing them. readFile, deleteFile and listFileNames let file system errors reach the caller.
 * getCachedDirectorySize counts only regular files directly inside a directory, turning each
 * failed entry into zero.
 */
package app.sync

import java.io.FileNotFoundException
import java.io.IOException
import co.touchlab.kermit.Logger
import okio.Path
import okio.buffer

private val logger = Logger(CoreScope.loggerConfig(), "Core - filesystem")

/**
 * Returns only the last path segment of each direct entry, so subdirectory names appear alongside
 * file names.
 */
fun listFileNames(context: PlatformContext, directoryPath: String): List<String> {
    val files = listEntries(context, directoryPath)
    return files.map { it.name }
}

private fun listEntries(context: PlatformContext, directoryPath: String): List<Path> {
    val fileSystem = DatabaseDirs.getDefaultZone()
    val dbDir = DatabaseDirs.getDatabaseDir(context)
    val path = dbDir.resolve(directoryPath, false)
    return fileSystem.list(path)
}

/**
 * listEntries runs outside any try, so a missing or unreadable directory throws before anything is
 * deleted.
 */
fun cleanCachedFiles(context: PlatformContext, directoryPath: String) {
    val fileSystem = DatabaseDirs.getDefaultZone()
    val dbDir = DatabaseDirs.getDatabaseDir(context)
    val path = dbDir.resolve(directoryPath, false)

    val directoryFiles = listEntries(context, directoryPath)
    // Only regular files are deleted in this loop; it runs before deleteRecursively is called on
    // the directory.
    directoryFiles.forEach { file ->
        if (fileSystem.metadata(file).isRegularFile) {
            fileSystem.delete(file)
        }
    }
    // An IOException from deleteRecursively is only logged, while errors from the deletes above reach the caller.
    try {
        fileSystem.deleteRecursively(path)
    } catch (ex: IOException) {
        logger.w { "cleanCachedFiles: Clean on directory exception $ex, stacktrace: ${ex.stackTraceToString()}" }
    }
    logger.d { "cleanCachedFiles: Cleaned on directory = $path" }
}

fun deleteFile(context: PlatformContext, filePath: String) {
    val fileSystem = DatabaseDirs.getDefaultZone()
    val dbDir = DatabaseDirs.getDatabaseDir(context)
    val path = dbDir.resolve(filePath, false)

    return fileSystem.delete(path)
}

/**
 * Example: direct entries a (100 bytes), b (50 bytes) and a subdirectory give 150, because the
 * subdirectory adds 0 and is not descended into.
 */
fun getCachedDirectorySize(context: PlatformContext, directoryPath: String): Long {
    val fileSystem = DatabaseDirs.getDefaultZone()
    val dbDir = DatabaseDirs.getDatabaseDir(context)
    val path = dbDir.resolve(directoryPath, false)

    // This check returns 0 for a missing directory instead of letting list throw.
    if (!fileSystem.exists(path)) {
        logger.d { "getCachedDirectorySized: Not able to resolve directory = $directoryPath" }
        return 0
    }
    val files = fileSystem.list(path)
    // Each entry's failure maps to 0L so one bad entry cannot stop the total;
    // FileNotFoundException covers a file removed between list and metadata.
    val sizes = files.map {
        try {
            val meta = DatabaseDirs.getDefaultZone().metadata(it)
            if (meta.isRegularFile) {
                // A null size throws here, and the Throwable branch below turns that into 0L.
                meta.size!!
            } else {
                logger.d { "getCachedDirectorySized: $it is not a regular file" }
                0L
            }
        } catch (e: FileNotFoundException) {
            logger.d { "getCachedDirectorySized: file $it not found" }
            0L
        } catch (e: Throwable) {
            logger.w { "getCachedDirectorySized: Unexpected error on $it: $e, stacktrace: ${e.stackTraceToString()}" }
            0L
        }
    }
    // sizes is empty only when the directory has no entries at all; entries that each count 0
    // still reach the sum.
    if (sizes.isEmpty()) {
        logger.d { "getCachedDirectorySized: $directoryPath doesn't have files" }
        return 0
    }

    return sizes.sum()
}

fun fileExists(context: PlatformContext, filePath: String): Boolean {
    val fileSystem = DatabaseDirs.getDefaultZone()
    val dbDir = DatabaseDirs.getDatabaseDir(context)
    val path = dbDir.resolve(filePath, false)

    return fileSystem.exists(path)
}

/**
 * Loads the whole file into memory, and a missing file or read error is not caught here.
 */
fun readFile(context: PlatformContext, filePath: String): ByteArray {
    val fileSystem = DatabaseDirs.getDefaultZone()
    val dbDir = DatabaseDirs.getDatabaseDir(context)
    val path = dbDir.resolve(filePath, false)
    return fileSystem.source(path).use { it.buffer().readByteArray() }
}

/**
 * Because IOExceptions are only logged, a caller cannot tell from the return whether the bytes
 * were written.
 */
fun saveFile(context: PlatformContext, filePath: String, byteArray: ByteArray) {
    val fileSystem = DatabaseDirs.getDefaultZone()
    val dbDir = DatabaseDirs.getDatabaseDir(context)
    val path = dbDir.resolve(filePath, false)

    try {
        val directoryPath = path.parent
        if (directoryPath != null) {
            logger.d { "saveCachingFile: User directory = ${directoryPath.name}" }
            fileSystem.createDirectories(directoryPath)
        }

        logger.d { "saveCachingFile: File is writing in = $path, size = ${byteArray.size}" }
        fileSystem.sink(path).buffer().use { it.write(byteArray) }
    } catch (ex: IOException) {
        logger.w { "saveCachingFile: Not able to save file, due to: $ex, stacktrace: ${ex.stackTraceToString()}" }
    }
}

/**
 * listOfNotNull drops a null fileName, so buildPath("42") gives "srsMedia/42" and buildPath("42",
 * "a.png") gives "srsMedia/42/a.png".
 */
fun buildPath(userId: String, fileName: String? = null): String {
    return listOfNotNull("srsMedia", userId, fileName).joinToString("/")
}

package core

import app.sync.NamedContent
import korlibs.io.file.std.openAsZip
import korlibs.io.stream.openAsync
import vfs.VirtualFile

/** The files of a zip archive held in memory. */
suspend fun openZipFileSystem(content: NamedContent): VirtualFile =
    VirtualFile(content.content.openAsync().openAsZip())

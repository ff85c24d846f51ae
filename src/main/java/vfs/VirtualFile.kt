package vfs

import korlibs.io.file.VfsFile

/** A file or folder of a (zip) file system, by korio's VfsFile. */
class VirtualFile(private val file: VfsFile) {
    /** The names of the entries directly in this folder. */
    suspend fun list(): List<String> = file.listNames()

    fun child(name: String) = VirtualFile(file[name])

    suspend fun isDirectory() = file.isDirectory()

    suspend fun readBytes() = file.readBytes()

    suspend fun readText() = file.readString()

    override fun toString() = file.toString()
}

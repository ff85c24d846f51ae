// Stands in for the resource-file handle the Korean parser loads its model and user-dictionary
// files through (its library is not identified): a file under the app's assets.
package resource

import app.context.ContextProvider
import input.InputSource

class ResourceReader private constructor(private val path: String) {
    companion object {
        /** The assets root; load(name) gives the file under it. */
        fun instance(): ResourceReader = ResourceReader("")
    }

    fun load(name: String): ResourceReader = ResourceReader(path + name)

    private fun bytes(): ByteArray = ContextProvider.getContext().assets.open(path).use { it.readBytes() }

    suspend fun read(): InputSource = InputSource(bytes())

    suspend fun readLines(): List<String> = bytes().toString(Charsets.UTF_8).lines()
}

package app.asset

import android.content.Context
import app.context.ContextProvider as AppContext
import korlibs.io.file.Vfs
import korlibs.io.file.VfsFile

/** The bundled resources: the app's assets, the root the Japanese dictionary files load from. */
fun resourcesRoot(): VfsFile = ContextProvider { AssetFileSource().root }.root

/**
 * Creates a [VfsFile] from the context once and reuses it for later loads.
 *
 * @param factory A method to create a [VfsFile].
 */
internal class ContextProvider(
    private val factory: Context.() -> VfsFile,
) : Vfs.Proxy() {
    private var instance: VfsFile? = null

    override suspend fun access(name: String) = getOrCreateInstance()[name]

    /**
     * Returns an instance of type [VfsFile].
     * A new instance is created if it wasn't created already.
     */
    suspend fun getOrCreateInstance(): VfsFile {
        val context = AppContext.getContext()
        // The context is read on every call, but the factory runs only on the first; later
        // contexts are ignored.
        if (instance == null) {
            instance = context.factory()
        }
        // Never null here, since it was set just above if missing.
        return instance!!
    }
}

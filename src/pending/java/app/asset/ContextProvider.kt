package app.asset

import android.content.Context
import app.context.currentContext
import ui.Loaders
import ui.ResourceReader

/**
 * Creates a [ResourceReader] from the context once and reuses it for later loads.
 *
 * @param factory A method to create a [ResourceReader].
 */
internal class ContextProvider(
    private val factory: Context.() -> ResourceReader,
) : Loaders.Loader() {
    private var instance: ResourceReader? = null

    override suspend fun load(name: String) = getOrCreateInstance().read(name)

    /**
     * Returns an instance of type [ResourceReader].
     * A new instance is created if it wasn't created already.
     */
    suspend fun getOrCreateInstance(): ResourceReader {
        val context = currentContext<Context>()
        // The context is read on every call, but the factory runs only on the first; later
        // contexts are ignored.
        if (instance == null) {
            instance = context.factory()
        }
        // Never null here, since it was set just above if missing.
        return instance!!
    }
}

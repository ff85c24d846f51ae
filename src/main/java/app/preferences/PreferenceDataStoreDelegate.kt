package app.preferences

import android.content.Context
import androidx.datastore.core.DataMigration
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import kotlin.reflect.KProperty
import kotlin.properties.ReadOnlyProperty
import kotlinx.coroutines.CoroutineScope

/**
 * A delegate that when invoked provides a [DataStore] with a [Context] receiver.
 *
 * The [DataStore] is created on first access and then reused by this delegate.
 */
class PreferenceDataStoreDelegate(
    private val name: String,
    private val corruptionHandler: ReplaceFileCorruptionHandler<Preferences>?,
    private val produceMigrations: (Context) -> List<DataMigration<Preferences>>,
    private val scope: CoroutineScope,
) : ReadOnlyProperty<Context, DataStore<Preferences>> {
    /**
     * Volatile so a store written inside the lock is seen by threads that take the unlocked fast
     * path.
     */
    @Volatile
    private var cachedStore: DataStore<Preferences>? = null

    private val lock = Any()

    override operator fun getValue(
        thisRef: Context,
        property: KProperty<*>
    ): DataStore<Preferences> {
        return cachedStore ?: synchronized(lock) {
            // Checked again under the lock because another thread may have created the store since
            // the unlocked read.
            if (cachedStore == null) {

                // Only the application context is kept, never the receiver, so the cached store
                // holds no short-lived context.
                val applicationContext: Context = thisRef.applicationContext

                // The file is resolved lazily from the application context.
                cachedStore =
                    PreferenceDataStoreFactory.create(
                        corruptionHandler,
                        produceMigrations.invoke(applicationContext),
                        scope,
                    ) {
                        applicationContext.preferencesFile(name)
                    }
            }
            cachedStore!!
        }
    }
}

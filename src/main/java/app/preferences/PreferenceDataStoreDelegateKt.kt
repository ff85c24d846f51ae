package app.preferences

import android.content.Context
import androidx.datastore.core.DataMigration
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.Preferences
import kotlin.properties.ReadOnlyProperty
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Creates a [PreferenceDataStoreDelegate].
 *
 * Use the resulting property delegate to load a [DataStore] with a [Context] receiver.
 * The data is stored in the file name_of_datastore.preferences_pb.
 *
 * @param name The name of the preferences.
 * @param corruptionHandler the handler passed on to the [DataStore] for corrupted data, or null.
 * @param produceMigrations produces the migrations to run, given the application context.
 * @param scope the scope in which IO operations and transaction functions should execute.
 */
fun preferencesDataStore(
    name: String,
    corruptionHandler: ReplaceFileCorruptionHandler<Preferences>? = null,
    produceMigrations: (Context) -> List<DataMigration<Preferences>> = {
        emptyList()
    },
    scope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
): ReadOnlyProperty<Context, DataStore<Preferences>> {
    // Each call creates a delegate with its own cache, so declare the property once at top level;
    // two delegates with the same name would open two DataStores on one file, which DataStore does
    // not allow.
    return PreferenceDataStoreDelegate(
        name = name,
        corruptionHandler = corruptionHandler,
        produceMigrations = produceMigrations,
        scope = scope
    )
}

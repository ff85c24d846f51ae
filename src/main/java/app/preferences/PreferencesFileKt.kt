package app.preferences

import android.content.Context
import androidx.datastore.dataStoreFile
import java.io.File

/**
 * Returns the [File] associated with the preferences named [name] in the given [Context], which
 * may not yet exist.
 */
fun Context.preferencesFile(name: String): File = dataStoreFile("$name.preferences_pb")

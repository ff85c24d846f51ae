/*
 * Parses the stored preferences proto from a stream and rethrows a protobuf parse failure as a
 * CorruptionException, the type DataStore passes to its corruption handler.
 */
package app.preferences

import androidx.datastore.core.CorruptionException
import androidx.datastore.preferences.PreferencesProto.PreferenceMap
import androidx.datastore.preferences.protobuf.InvalidProtocolBufferException
import java.io.InputStream

/**
 * Reads the [PreferenceMap] proto from a stream.
 */
abstract class PreferencesSerializer {
    companion object {
        @Throws(CorruptionException::class)
        fun parseFrom(input: InputStream): PreferenceMap {
            try {
                return PreferenceMap.parseFrom(input)
            } catch (exception: InvalidProtocolBufferException) {
                // Keeps the protobuf exception as the cause, so its detail survives.
                throw CorruptionException(
                    "Unable to parse preferences proto.", exception
                )
            }
        }
    }
}

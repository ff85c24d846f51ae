/*
 * Produces Coil cache keys for Uris, adding the current night-mode setting to android.resource
 * Uris so their keys differ between light and dark configurations.
 */
package app.imagekey

import android.content.ContentResolver
import android.net.Uri
import coil.key.Keyer
import coil.request.Options
import coil.util.nightMode

class UriKeyer : Keyer<Uri> {

    override fun key(data: Uri, options: Options): String {
        return buildKey(data, options)
    }

    fun buildKey(uri: Uri, options: Options): String {
        // Resource URIs get a configuration-dependent suffix in their key
        return if (uri.scheme == ContentResolver.SCHEME_ANDROID_RESOURCE) {
            val context = options.context
            val config = context.resources.configuration
            "$uri-${config.nightMode}"
        } else {
            // All other schemes use the plain Uri string.
            uri.toString()
        }
    }
}

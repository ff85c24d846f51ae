package app.imagekey

import android.content.ContentResolver
import android.net.Uri
import app.image.request.l_2
import g8.j_2
import app.imagekey.b_2

class UriKeyer : b_2<Uri> {

    override fun a(data: Uri, options: l_2): String {
        return buildKey(data, options)
    }

    fun buildKey(uri: Uri, options: l_2): String {
        // Resource URIs get a configuration-dependent suffix in their key
        return if (uri.scheme == ContentResolver.SCHEME_ANDROID_RESOURCE) {
            val context = options.g()
            // Resources can resolve differently per configuration, so the key must change with it.
            val config = context.resources.configuration
            "$uri-${j_2.k(config)}"
        } else {
            uri.toString()
        }
    }
}

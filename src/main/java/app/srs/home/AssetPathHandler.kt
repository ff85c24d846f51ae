/*
 * Serves bundled assets to a WebView, picking each file's MIME type from its extension and
 * answering null when the asset cannot be opened.
 */
package app.srs.home

import android.content.Context
import android.webkit.WebResourceResponse
import androidx.webkit.WebViewAssetLoader
import java.io.IOException
import java.net.URLConnection

/** Serves the bundled asset `<prefix><path>` for a WebViewAssetLoader path; null when there is none. */
class AssetPathHandler(private val prefix: String, private val context: Context) : WebViewAssetLoader.PathHandler {
    override fun handle(path: String): WebResourceResponse? {
        val name = prefix + path
        // The extension decides the type, case-insensitively: "main.MJS" gives "mjs", so
        // "text/javascript"; a name with no dot gives "", which falls through to the name-based
        // guess.
        val mimeType = when (name.substringAfterLast('.', "").lowercase()) {
            "js", "mjs" -> "text/javascript"
            "css" -> "text/css"
            "json" -> "application/json"
            "svg" -> "image/svg+xml"
            "wasm" -> "application/wasm"
            else -> URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream"
        }
        return try {
            WebResourceResponse(mimeType, null, context.assets.open(name))
        } catch (e: IOException) {
            // A missing or unreadable asset answers null, so the loader treats this path as
            // unhandled.
            null
        }
    }
}

/*
 * Tests an asset's existence by opening it and closing it at once.
 */
package app.web.script

import android.content.res.AssetManager
import java.io.IOException

fun AssetManager.assetExists(fileName: String): Boolean {
    return try {
        open(fileName).close()
        true
    } catch (_: IOException) {
        false
    }
}

/*
 * Named base for WebView JavaScript bridges receiving string messages through post.
 */
package app.dialog

import android.webkit.JavascriptInterface

abstract class WebViewJsBridge(val name: String) {
    @JavascriptInterface
    abstract fun post(message: String)
}

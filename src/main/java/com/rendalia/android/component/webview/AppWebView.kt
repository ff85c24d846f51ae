package com.rendalia.android.component.webview

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

/** The app's WebView; the activity hands it the activity results meant for its pages. */
class AppWebView(context: Context) : WebView(context) {
    /** Set while a page's file chooser waits for the picker activity's result. */
    var filePathCallback: ValueCallback<Array<Uri>>? = null

    /** Gives the picked files (none when cancelled) to the waiting file chooser, if one waits. */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val callback = filePathCallback ?: return
        filePathCallback = null
        callback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data))
    }
}

/** The name MainActivity keeps the app's WebView under. */
typealias WebViewComponent = AppWebView

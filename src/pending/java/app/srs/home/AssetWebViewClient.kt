package app.srs.home

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.webkit.WebViewClientCompat
import app.core.openUrl
import app.web.AssetLoader

class AssetWebViewClient(
    private val assetLoader: AssetLoader,
    private val onPageLoadFinished: (webView: WebView) -> Unit,
    private val openExternally: Boolean = true,
) :
    WebViewClientCompat() {
    private fun isExternalUrl(url: String): Boolean {
        val studyUrl = Uri.parse("https://study.app.example/").toString()
        // Any URL whose text does not contain the study base address counts as external.
        return url.contains(studyUrl).not()
    }

    override fun onPageFinished(view: WebView, url: String?) {
        super.onPageFinished(view, url)
        onPageLoadFinished(view)
    }

    // The root path is served as the bundled index page
    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest
    ): WebResourceResponse? = if (request.url.path == "/") {
        assetLoader.load(Uri.parse("${request.url}index.html"))
    } else assetLoader.load(request.url)

    /**
     * Returning true cancels the WebView load once the browser has the URL; false lets the WebView
     * load it.
     */
    override fun shouldOverrideUrlLoading(
        view: WebView,
        url: String
    ) = if (openExternally && isExternalUrl(url)) {
        view.context.openUrl(url, openInBrowser = true)
        true
    } else false
}

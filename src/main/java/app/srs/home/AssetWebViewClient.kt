/*
 * Serves bundled web content to a WebView through a WebViewAssetLoader and reports each finished
 * page load to the caller's callback. Every resource request goes to the loader, with the bare
 * root path rewritten to index.html. When openExternally is set, any navigation that leaves the
 * study base address opens in a Custom Tab instead of in the WebView.
 */
package app.srs.home

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.webkit.WebViewClientCompat
import app.core.openUrl
import androidx.webkit.WebViewAssetLoader

class AssetWebViewClient(
    private val assetLoader: WebViewAssetLoader,
    private val onPageLoadFinished: (webView: WebView) -> Unit,
    private val openExternally: Boolean = true,
) :
    WebViewClientCompat() {
    private fun isExternalUrl(url: String): Boolean {
        val studyUrl = Uri.parse("https://study.app.example/").toString()
        // Any URL that does not start with the study base address counts as external.
        return url.startsWith(studyUrl).not()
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
        // The file name is appended to the whole URL string, so the request URL must already end
        // in a slash for the rewrite to work.
        assetLoader.shouldInterceptRequest(Uri.parse("${request.url}index.html"))
    } else assetLoader.shouldInterceptRequest(request.url)

    override fun shouldOverrideUrlLoading(
        view: WebView,
        url: String
    ) = if (openExternally && isExternalUrl(url)) {
        openUrl(view.context, url, shouldUseCustomTabs = true)
        // Returning true tells the WebView not to load the URL itself, while false lets it
        // navigate as usual.
        true
    } else false
}

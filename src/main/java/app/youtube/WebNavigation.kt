package app.youtube

import android.net.Uri
import android.webkit.WebBackForwardList
import android.webkit.WebView
import io.sentry.android.core.SentryLogcatAdapter

fun Uri.toHttps(): Uri = buildUpon().scheme("https").build()

/**
 * A relative uri has a null scheme, which compares as false here.
 */
fun Uri.isHttp() = scheme.equals("http", ignoreCase = true)

/**
 * Return whether this uri has scheme https
 */
fun Uri.isHttps() = scheme.equals("https", ignoreCase = true)

/**
 * Return whether this is an upgraded https version of [other]
 */
fun Uri.isHttpsUpgradeOf(other: Uri) = isHttps() && other.isHttp() && other.toHttps() == this

/**
 * Extract the original url from [WebBackForwardList.getCurrentItem], if it is present.
 */
private fun WebBackForwardList.currentOriginalUrl() = currentItem?.originalUrl?.let { Uri.parse(it) }

/**
 * Return whether the current list entry is a https upgrade of the previous one
 */
private fun WebBackForwardList.isPreviousEntryHttpsUpgrade(): Boolean {
    // Make sure that there are at least two entries: the current and the previous
    if (currentIndex < 1) return false

    val current = currentOriginalUrl() ?: return false
    val previous = getItemAtIndex(currentIndex - 1)?.originalUrl?.let { Uri.parse(it) } ?: return false

    return current.isHttpsUpgradeOf(previous)
}

/**
 * Return whether this [WebBackForwardList] represents a https upgrade
 *
 * Upgrading an insecure url to its secure alternative adds a history entry of its own, so such a pair
 * counts as a single step back.
 */
fun WebBackForwardList.hasUpgradedPreviousEntry() = isPreviousEntryHttpsUpgrade()

/**
 * Returns null when copying throws NullPointerException, and logs the failure instead of
 * propagating it.
 */
fun WebView.copyBackForwardListSafe(): WebBackForwardList? {
    return try {
        this.copyBackForwardList()
    } catch (npe: NullPointerException) {
        SentryLogcatAdapter.d("TAG", "Failed to extract WebView back forward list")
        null
    }
}

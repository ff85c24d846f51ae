package app.youtube

import android.webkit.WebView
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class PageLoadPoller(
    private val state: MutableState<WebView>,
) : SuspendingJob<Unit> {
    override suspend fun invokeScoped(scope: CoroutineScope) {
        // Checked once before the loop, so a page that already has a video is never injected on
        // the first pass.
        var hasVideo = hasVideoElement(getWebView(state))

        // Keeps polling every 10 seconds; the script is injected only while no video element is found
        while (true) {
            if (!hasVideo) {
                // The WebView is read from state on every pass, so a replaced view is picked up;
                // only cancellation ends this loop.
                injectVideoJs(getWebView(state))
            }
            delay(10_000)
            hasVideo = hasVideoElement(getWebView(state))
        }
    }
}

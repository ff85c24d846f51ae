package app.youtube

import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.activity.ComponentActivity

/**
 * Reports back/forward availability from page progress events, and shows fullscreen custom views
 * on the activity's decor view.
 */
class NavigationChromeClient(private val onNavigationStateChange: (NavigationState) -> Unit, private val activity: ComponentActivity) :
    WebChromeClient() {

    private var lastState: NavigationState? = null
    private var customViewContainer: FrameLayout? = null
    private var customView: View? = null

    override fun getDefaultVideoPoster(): Bitmap? {
        return super.getDefaultVideoPoster()
    }

    override fun onHideCustomView() {
        super.onHideCustomView()
        // Nothing was shown by onShowCustomView, so the system UI flags are left as they are.
        if (customView == null) return

        activity.window.decorView.apply {
            (this as ViewGroup).removeView(customViewContainer)
            customViewContainer = null
            customView = null
            activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        }
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        // If a progress event is given we can query the navigation state

        // copyBackForwardList can throw a NullPointerException, the safe variant returns null instead
        val webBackForwardList = view?.copyBackForwardListSafe()

        // If there is a back-forward list use it to calculate the navigation state. If there isn't one,
        // no navigation state is emitted
        val newState = webBackForwardList?.let {
            // An https upgrade pair counts as one step, so back then needs two earlier entries;
            // e.g. index 1 above its upgraded entry 0 gives false.
            val canBack = it.currentIndex >= if (it.hasUpgradedPreviousEntry()) 2 else 1
            val canForward = it.currentIndex + 1 < it.size
            NavigationState(canBack, canForward, view?.url ?: "")
        }

        // Only emit a new navigation state if it differs from the last one
        if (newState != null && newState != lastState) {
            onNavigationStateChange(newState)
            lastState = newState
        }

        super.onProgressChanged(view, newProgress)
    }

    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
        super.onShowCustomView(view, callback)
        // Only one custom view at a time: a second request is dismissed at once through its
        // callback.
        if (customView != null) {
            callback?.onCustomViewHidden()
            return
        }

        customViewContainer = FrameLayout(activity).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            addView(view)
        }

        activity.window.decorView.apply {
            (this as ViewGroup).addView(customViewContainer)
            customView = view
            // Lays content out behind the system bars while fullscreen; onHideCustomView resets
            // this to SYSTEM_UI_FLAG_VISIBLE.
            activity.window.decorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        }
    }
}

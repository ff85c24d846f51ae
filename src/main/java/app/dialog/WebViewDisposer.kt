package app.dialog

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.rendalia.android.component.webview.AppWebView
import kotlin.jvm.internal.Ref

class WebViewDisposer(
    private val ref: Ref.ObjectRef<AppWebView?>,
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val onDispose: () -> Unit,
) : DisposableEffectResult {
    /**
     * The ref is cleared before the observer is removed, so a late event gets null instead of a
     * destroyed view.
     */
    override fun dispose() {
        ref.element?.destroy()
        ref.element = null
        owner.lifecycle.removeObserver(observer)
        onDispose()
    }
}

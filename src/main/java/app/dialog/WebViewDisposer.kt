package app.dialog

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class WebViewDisposer(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val onDispose: () -> Unit,
) : DisposableEffectResult {
    /** The view stays: it is destroyed when it leaves composition, not when its owner changes. */
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        onDispose()
    }
}

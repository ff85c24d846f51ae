package app.image.request

import androidx.lifecycle.DefaultLifecycleObserver

/** Manages the lifecycle of an image request. */
sealed class RequestLifecycleObserver : DefaultLifecycleObserver {
    /**
     * Not abstract, so subclasses that have nothing to release need not override it.
     */
    open fun onDispose() {
        /* do nothing */
    }

    abstract fun onFail()

    abstract fun onCancel()
}

package host

import android.app.Activity
import java.lang.ref.WeakReference

/** Holds the activity now showing the app, without keeping it alive. */
object ActivityHolder {
    private var current: WeakReference<Activity>? = null

    val activity: Activity? get() = current?.get()

    fun attach(activity: Activity) {
        current = WeakReference(activity)
    }
}

package app.analytics

import android.os.Bundle

/**
 * Collects string parameters into a [Bundle].
 */
class AnalyticsParams {
    /**
     * A repeated key overwrites the earlier value in the bundle.
     */
    val bundle = Bundle()

    fun putString(key: String, value: String) {
        bundle.putString(key, value)
    }
}

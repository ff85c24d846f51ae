/*
 * Sends diagnostics both to the console and to Firebase: log and logException print locally and
 * forward to Crashlytics, setUserId tags later Crashlytics reports, and trackScreen records an
 * analytics event; the object keeps no state.
 */
package app.core

import com.google.firebase.Firebase
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ParametersBuilder
import com.google.firebase.analytics.analytics
import com.google.firebase.crashlytics.FirebaseCrashlytics

object AppLogger {
    fun log(message: String) {
        println(message)
        FirebaseCrashlytics.getInstance().log(message)
    }

    fun trackScreen(screenName: String) {
        val analytics = Firebase.analytics
        // The only parameter sent is the screen name, under the standard SCREEN_NAME key of a
        // SCREEN_VIEW event.
        analytics.logEvent(
            FirebaseAnalytics.Event.SCREEN_VIEW,
            ParametersBuilder().apply {
                param(FirebaseAnalytics.Param.SCREEN_NAME, screenName)
            }.bundle
        )
    }

    fun logException(throwable: Throwable) {
        throwable.printStackTrace()
        FirebaseCrashlytics.getInstance().recordException(throwable)
    }

    fun setUserId(userId: String) {
        FirebaseCrashlytics.getInstance().setUserId(userId)
    }
}

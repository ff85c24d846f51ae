/*
 * Exposes one lazily created FirebaseAnalytics instance, built from the Firebase app context, as
 * an extension property on Firebase.
 */
package app.analytics

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.Firebase
import com.google.firebase.app

@Volatile
private var _firebaseAnalytics: FirebaseAnalytics? = null
private val _lock = Any()

val Firebase.firebaseAnalytics: FirebaseAnalytics
    get() {
        if (_firebaseAnalytics == null) {
            synchronized(_lock) {
                // Rechecked under the lock so a thread that waited doesn't create a second
                // instance.
                if (_firebaseAnalytics == null) {
                    _firebaseAnalytics = FirebaseAnalytics.getInstance(Firebase.app.applicationContext)
                }
            }
        }
        return _firebaseAnalytics!!
    }

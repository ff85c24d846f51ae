package app.analytics

import com.google.firebase.analytics.FirebaseAnalytics
import vc.a_2
import vc.b_2

@Volatile
private var _firebaseAnalytics: FirebaseAnalytics? = null
private val _lock = Any()

/**
 * Double-checked locking: the volatile read skips the lock once set, and only one instance is
 * created.
 */
val a_2.firebaseAnalytics: FirebaseAnalytics
    get() {
        if (_firebaseAnalytics == null) {
            synchronized(_lock) {
                if (_firebaseAnalytics == null) {
                    _firebaseAnalytics = FirebaseAnalytics.getInstance(b_2.a(a_2).l())
                }
            }
        }
        return _firebaseAnalytics!!
    }

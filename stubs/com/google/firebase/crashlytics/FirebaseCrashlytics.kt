// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics, not served): keeps
// the log lines, non-fatal exceptions and user id it is given, and prints each one.
package com.google.firebase.crashlytics

class FirebaseCrashlytics private constructor() {
    val logs: MutableList<String> = mutableListOf()
    val exceptions: MutableList<Throwable> = mutableListOf()
    var userId: String? = null
        private set

    fun log(message: String) {
        synchronized(logs) { logs.add(message) }
        println("Crashlytics log: $message")
    }

    fun recordException(throwable: Throwable) {
        synchronized(exceptions) { exceptions.add(throwable) }
        println("Crashlytics non-fatal: $throwable")
    }

    fun setUserId(id: String) {
        userId = id
        println("Crashlytics user: $id")
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}

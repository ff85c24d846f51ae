// Stands in for Chaquopy's embedded Python runtime (com.chaquo.python.Python, not served): it only
// keeps whether the runtime was started; no Python code runs here.
package com.chaquo.python

class Python private constructor() {
    /** What the runtime is started on (AndroidPlatform). */
    abstract class Platform

    companion object {
        private var instance: Python? = null

        @JvmStatic
        @Synchronized
        fun isStarted(): Boolean = instance != null

        @JvmStatic
        @Synchronized
        fun start(platform: Platform) {
            check(instance == null) { "Python is already started" }
            instance = Python()
        }
    }
}

// Stands in for Chaquopy's com.chaquo.python.android.AndroidPlatform (not served): the platform
// Python.start is given, holding the application context.
package com.chaquo.python.android

import android.content.Context
import com.chaquo.python.Python

class AndroidPlatform(context: Context) : Python.Platform() {
    val application: Context = context.applicationContext ?: context
}

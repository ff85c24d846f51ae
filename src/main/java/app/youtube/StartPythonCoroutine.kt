/*
 * Builds a block that starts Chaquopy's Python runtime for Android unless it is already started.
 */
package app.youtube

import android.content.Context
import com.chaquo.python.Python
import com.chaquo.python.android.AndroidPlatform
import kotlinx.coroutines.CoroutineScope

fun StartPythonCoroutine(context: Context): suspend CoroutineScope.() -> Unit = {
    if (!Python.isStarted()) {
        Python.start(AndroidPlatform(context))
    }
}

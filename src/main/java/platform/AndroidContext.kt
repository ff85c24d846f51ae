package platform

import android.content.Context

/** Runs [block] with the Android [context] the platform context carries. */
suspend fun <T> runWithAndroidContext(context: Context, block: suspend (Context) -> T): T = block(context)

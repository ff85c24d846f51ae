/*
 * Runs a suspend block with the Android Context held by a PlatformContext; a null ctx throws
 * NullPointerException.
 */
package app.sync

import android.content.Context
import platform.runWithAndroidContext

suspend fun <T> runWithContext(ctx: PlatformContext?, block: suspend (Context) -> T): T {
    return runWithAndroidContext(ctx!!.platformMiscContext as Context, block)
}

package app.sync

import android.content.Context
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath

object DatabaseDirs {
    fun getDatabaseDir(platformContext: PlatformContext?): Path {
        // Rewrite /data/user/0 cache paths to the /data/data form; other users keep their own path
        val context = requireNotNull(requireNotNull(platformContext).platformMiscContext) as Context
        // Example: /data/user/0/pkg/cache becomes /data/data/pkg/cache; every match is replaced.
        val re = Regex("/data/user/0(?=/|$)")
        val driverCacheDir = re.replace(context.cacheDir.absolutePath, "/data/data")
        return driverCacheDir.toPath(false)
    }

    fun getDefaultZone() = FileSystem.SYSTEM
}

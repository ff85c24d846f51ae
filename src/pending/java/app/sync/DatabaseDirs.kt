package app.sync

import android.content.Context
import uo.b0_2
import uo.l_2

actual object DatabaseDirs {
    actual fun getDatabaseDir(platformContext: PlatformContext?): b0_2 {
        // Rewrite /data/user/N cache paths to the /data/data form
        val context = requireNotNull(requireNotNull(platformContext).platformMiscContext) as Context
        // Example: /data/user/0/pkg/cache becomes /data/data/pkg/cache; every match is replaced.
        val re = Regex("/data/user/[0-9]+")
        val driverCacheDir = re.replace(context.cacheDir.absolutePath, "/data/data")
        return b0_2.b.e(driverCacheDir, false)
    }

    actual fun getDefaultZone() = l_2.b
}

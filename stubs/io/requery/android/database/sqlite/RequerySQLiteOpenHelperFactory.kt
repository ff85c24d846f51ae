// Stand-in for requery's sqlite-android (com.github.requery:sqlite-android), whose
// RequerySQLiteOpenHelperFactory opens databases with requery's own bundled SQLite build. The
// registry does not serve that library, so this factory hands on to androidx.sqlite's
// FrameworkSQLiteOpenHelperFactory, which opens them with the platform's SQLite instead. Only the
// no-argument constructor that AndroidDatabase calls is provided.
package io.requery.android.database.sqlite

import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory

class RequerySQLiteOpenHelperFactory : SupportSQLiteOpenHelper.Factory {
    private val framework = FrameworkSQLiteOpenHelperFactory()

    override fun create(configuration: SupportSQLiteOpenHelper.Configuration): SupportSQLiteOpenHelper =
        framework.create(configuration)
}

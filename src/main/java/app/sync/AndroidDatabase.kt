/*
 * Opens a SQLDelight database on a Requery SQLite helper and exposes it through driver2 once it is
 * ready. Upgrades run one version at a time while sync is paused. initialize either opens an
 * existing file or asks the sync helper for a forced pull, and it opens locally if the pull
 * throws. The raw file can be read whole, replaced from bytes and then reopened, or deleted along
 * with its journal. The ready flag in busyMutableFlow is shared with CoreDatabase: openDatabase
 * sets it and resetDriver clears it.
 */
package app.sync

import android.content.Context
import android.database.sqlite.SQLiteException
import androidx.sqlite.db.SupportSQLiteDatabase
import app.cash.sqldelight.EnumColumnAdapter
import app.cash.sqldelight.async.coroutines.synchronous
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import io.requery.android.database.sqlite.RequerySQLiteOpenHelperFactory
import io.sentry.instrumentation.file.SentryFileInputStream
import io.sentry.instrumentation.file.SentryFileOutputStream
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import co.touchlab.kermit.Logger
import co.touchlab.kermit.Severity

// Opens the Android SQLite database and lets its file be exported or replaced
class AndroidDatabase(
    private val database: CoreDatabase,
    platformMiscContext: Any?,
) {
    /**
     * The cast is unchecked, so a null or non-Context argument makes construction throw.
     */
    private val context = platformMiscContext as Context

    private val logger = Logger(
        CoreScope.loggerConfig(),
        "Core - Android Database"
    )

    /**
     * This holds the generated Database wrapper, while openHelper holds the SqlDriver it runs on.
     * openDatabase assigns both and resetDriver clears both.
     */
    private var driver: Database? = null
    private var openHelper: SqlDriver? = null

    /**
     * This throws IllegalStateException before the first openDatabase, after resetDriver, or
     * whenever something else clears the shared flag.
     */
    val driver2: Database
        get() {
            check(database.busyMutableFlow.value && driver != null) { "DB is not ready or initialized!" }
            return driver!!
        }

    /**
     * Only the onOpen callback sets this, and resetDriver leaves it in place.
     */
    private var db: SupportSQLiteDatabase? = null
    /**
     * openDatabase replaces this bare name with the full path, and later calls pass that absolute
     * path back into getDatabasePath.
     */
    private var databaseName: String = "core.db"

    private fun openDatabase() {
        val name = context.getDatabasePath(databaseName)
        val schema = Database.Schema.synchronous()
        val path = name.path
        val factory = RequerySQLiteOpenHelperFactory()
        // The callback gets its own synchronous schema instance, separate from the schema handed
        // to the driver below.
        val databasePublic = object : AndroidSqliteDriver.Callback(Database.Schema.synchronous()) {

            // Runs the migrations one version at a time so a duplicate column can be skipped
            private fun migrateStepwise(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {
                // For example, oldVersion 12 and newVersion 15 give three separate super.onUpgrade
                // calls: 12→13, 13→14 and 14→15.
                var version = oldVersion
                while (version < newVersion) {
                    val next = version + 1
                    try {
                        // The severity check before each log call means the message string is only
                        // built when that level is enabled.
                        if (logger.config.minSeverity <= Severity.Debug) {
                            logger.processLog(Severity.Debug, logger.tag, null, "Migrating schema $version \u2192 $next")
                        }
                        super.onUpgrade(db, version, next)
                    } catch (e: SQLiteException) {
                        // Any other SQLiteException is logged and rethrown, so no later step runs.
                        if (!isIgnorableMigrationError(version, e)) {
                            if (logger.config.minSeverity <= Severity.Error) {
                                logger.processLog(Severity.Error, logger.tag, null, "Migration failed at $version \u2192 $next: $e")
                            }
                            throw e
                        }
                        if (logger.config.minSeverity <= Severity.Info) {
                            logger.processLog(Severity.Info, logger.tag,
                                null,
                                "Ignoring duplicate\u2010column error in migration $next: ${e.message}"
                            )
                        }
                    }
                    // The version advances even after an ignored error, so the following step
                    // still runs.
                    version = next
                }
            }

            private fun isIgnorableMigrationError(version: Int, e: SQLiteException): Boolean =
                e.message?.lowercase(Locale.ROOT)?.let {
                    // Only the steps starting at 13 or 14 qualify. Lowercasing makes the text
                    // match case-insensitive, and a null message yields false.
                    listOf(13, 14).contains(version) && it.contains("duplicate column name")
                } ?: false

            override fun onOpen(db: SupportSQLiteDatabase) {
                this@AndroidDatabase.db = db
            }

            override fun onCreate(db: SupportSQLiteDatabase) {
                if (logger.config.minSeverity <= Severity.Debug) {
                    logger.processLog(Severity.Debug, logger.tag, null, "AndroidSqliteDriver database creation.")
                }
                super.onCreate(db)
            }

            // This only logs a warning and leaves the schema as it is.
            override fun onDowngrade(db: SupportSQLiteDatabase, i: Int, i2: Int) {
                if (logger.config.minSeverity <= Severity.Warn) {
                    logger.processLog(Severity.Warn, logger.tag, null, "Database is downgrading, from version $i to $i2")
                }
            }

            override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {
                // The finally block resumes sync even when a migration step rethrows.
                database.getSyncHelper().pauseSync()
                try {
                    migrateStepwise(db, oldVersion, newVersion)
                } finally {
                    database.getSyncHelper().unpause()
                }
            }
        }
        val openHelper = AndroidSqliteDriver(schema, context, path, factory, databasePublic)

        val driver = Database(
            openHelper,
            WordRecord.KnownStatusAdapter(EnumColumnAdapter<KnownStatus>()),
            MediaOriginHolder(EnumColumnAdapter<OfflineMediaOrigin>()),
            WordHistory.WordHistoryAdapters(
                EnumColumnAdapter<KnownStatus>(),
                EnumColumnAdapter<KnownStatus>(),
                EnumColumnAdapter<Origin>(),
            ),
        )

        // The ready flag is set only after both fields are assigned, so driver2 cannot pass its
        // check while driver is still null.
        this.driver = driver
        this.openHelper = openHelper
        // This stores the absolute path, not the bare name.
        databaseName = name.path
        database.busyMutableFlow.value = true
    }

    suspend fun resetDriver() {
        // The flag is cleared first, so driver2 rejects callers before the driver is closed.
        database.busyMutableFlow.value = false
        driver = null
        openHelper?.close()
        openHelper = null
    }

    suspend fun unsupportedOperation(): Nothing = TODO()

    /**
     * This removes every file in the database directory whose name starts with "core" and ends in
     * .db or .db-journal, not only the current database's files.
     */
    suspend fun deleteDatabaseFiles() =
        withContext(Dispatchers.IO) {
            fun deleteIfCoreDbFile(givenDir: File, filename: String): Boolean {
                // Only examine files of interest
                if (filename.startsWith("core") && (filename.endsWith(".db") || filename.endsWith(".db-journal"))) {
                    val file = givenDir.resolve(filename)
                    if (file.exists() && file.isFile()) {
                        file.delete()
                    }
                }
                // Return false so that we never collect any files
                return false
            }

            val databasePath = context.getDatabasePath(databaseName)
            databasePath.parentFile?.let { parent ->
                if (parent.isDirectory())
                    // listFiles is used only to visit each name, because the filter does the
                    // deleting; the returned array is discarded.
                    parent.listFiles { dir, name -> deleteIfCoreDbFile(dir, name) }
            }
        }

    suspend fun readDatabaseBytes(): ByteArray = withContext(Dispatchers.IO) {
        val databasePath = context.getDatabasePath(databaseName)
        // The buffer is sized to the file's length at this moment, and a single read call fills
        // it.
        val size = databasePath.length().toInt()
        val byteArray = ByteArray(size)

        val inStream = BufferedInputStream(
            SentryFileInputStream.Factory.create(FileInputStream(databasePath), databasePath)
        )
        inStream.use { it.read(byteArray, 0, size) }

        byteArray
    }

    suspend fun writeDatabaseBytes(bytes: ByteArray) = withContext(Dispatchers.IO) {
        if (databaseName.isEmpty()) {
            error("Path is empty")
        }

        val dbFile = context.getDatabasePath(databaseName)
        val path = dbFile.path
        // createFileIfMissing returns false when a regular file already exists, so that file is
        // replaced with an empty one. When the file is missing, it is created and createNewFile's
        // true result skips this branch.
        if (!createFileIfMissing(path, true, false)) {
            // File exists! Delete it & create an empty file
            dbFile.delete()
            dbFile.createNewFile()
        }

        database.resetDatabase()

        val outputStream = SentryFileOutputStream.Factory.create(
            FileOutputStream(dbFile, false), dbFile, false
        )
        // The stream truncates, because append is false, before writing the bytes. openDatabase
        // then reopens on the new content and sets the ready flag.
        outputStream.use { it.write(bytes) }
        openDatabase()
    }

    /**
     * Returns false when the path already has the requested type. Returns true when it is missing
     * and creation is off. Otherwise returns the result of mkdir or createNewFile.
     */
    private suspend fun createFileIfMissing(
        path: String,
        createIfMissing: Boolean,
        isDirectory: Boolean
    ): Boolean =
        withContext(Dispatchers.IO) {
            if (fileMatchesType(path, isDirectory)) {
                return@withContext false // file is the correct type
            }
            if (!createIfMissing) {
                return@withContext true
            }
            if (isDirectory) {
                java.io.File(path).mkdir()
            } else {
                java.io.File(path).createNewFile()
            }
        }

    private suspend fun fileMatchesType(path: String, isDirectory: Boolean): Boolean =
        withContext(Dispatchers.IO) {
            val file = java.io.File(path)
            // A directory found where a file is expected counts as a mismatch.
            return@withContext file.exists() && (isDirectory == file.isDirectory)
        }

    suspend fun initialize(databaseName: String) {
        if (logger.config.minSeverity <= Severity.Warn) {
            logger.processLog(Severity.Warn, logger.tag, null, "Android database initialize")
        }
        database.resetDatabase()

        this.databaseName = databaseName
        // An existing file is opened directly. Otherwise a forced pull is tried, and when that
        // pull succeeds this method does not call openDatabase itself.
        if (context.getDatabasePath(databaseName).exists()) {
            if (logger.config.minSeverity <= Severity.Warn) {
                logger.processLog(Severity.Warn, logger.tag, null, "Android database initialize without force pull")
            }
            openDatabase()
        } else {
            try {
                if (logger.config.minSeverity <= Severity.Warn) {
                    logger.processLog(Severity.Warn, logger.tag, null, "Android database initialize with force pull")
                }
                database.getSyncHelper().forcePullSync()
            } catch (e: Exception) {
                if (logger.config.minSeverity <= Severity.Warn) {
                    logger.processLog(Severity.Warn, logger.tag, null, "WARNING: Force pull sync failed - ${e.message}")
                }
                openDatabase()
            }
        }
    }
}

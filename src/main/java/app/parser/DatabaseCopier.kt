package app.parser

import android.content.Context
import android.content.res.AssetManager
import androidx.core.content.edit
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import android.database.sqlite.SQLiteDatabase
import app.context.ContextProvider
import co.touchlab.kermit.Severity
import app.core.logger

/*
 * Ensures that the app's internal database is present and up to date.
 *
 * The database file is copied from the app's assets folder to the internal database path.
 */

private fun assetExists(assets: AssetManager, path: String): Boolean {
    // Opens and immediately closes the asset only to test that it exists.
    return try {
        assets.open(path).use { }
        true
    } catch (e: IOException) {
        false
    }
}

private fun computeAssetChecksum(assets: AssetManager, path: String): String {
    val digest = MessageDigest.getInstance("SHA-256")
    assets.open(path).use { input ->
        val buffer = ByteArray(8192)
        var bytesRead: Int
        // Only the bytesRead bytes of each chunk are hashed; -1 marks end of stream.
        while (input.read(buffer).also { bytesRead = it } != -1) {
            digest.update(buffer, 0, bytesRead)
        }
    }
    // Each byte becomes two lowercase hex digits, so a SHA-256 digest gives a 64-character string.
    return digest.digest().joinToString("") { "%02x".format(it) }
}

private fun copyAsset(assets: AssetManager, assetPath: String, destination: File) {
    destination.parentFile?.mkdirs()
    assets.open(assetPath).use { input ->
        FileOutputStream(destination).use { output ->
            input.copyTo(output)
        }
    }
}

private suspend fun copyDatabase(name: String) {
    val context = ContextProvider.getContext()
    val assets = ContextProvider.getContext().assets
    val assetPath = "core/$name"
    val dbFile = File(context.getDatabasePath(name).toURI())

    // A missing asset is only logged; execution continues and opening the asset below then throws
    // IOException.
    if (!assetExists(assets, assetPath)) {
        val logger = logger()
        val message = "Something is wrong. File $name does not exist in the Android assets folder."
        val tag = logger.tag
        if (logger.config.minSeverity <= Severity.Error) {
            logger.processLog(Severity.Error, tag, null, message)
        }
    }

    // A fresh copy does not record a checksum, so the next call finds none stored and replaces the
    // file once.
    if (!dbFile.exists()) {
        copyAsset(assets, assetPath, dbFile)
    } else {
        val shouldReplace = updateChecksumIfChanged(assets, context, assetPath)
        if (shouldReplace) {
            // Release the open database before the file is replaced
            context.deleteDatabase(name)
            copyAsset(assets, assetPath, dbFile)
            storeChecksum(context, computeAssetChecksum(assets, assetPath))
        }
    }
}

suspend fun initialize() {
}

/**
 * Ensures that the database for the specified [database] is copied if necessary
 * and returns the path of the copy.
 */
suspend fun ensureDatabase(database: String) = run {
    copyDatabase(database)
    ContextProvider.getContext().getDatabasePath(database).path
}

object DatabaseCopier {
    suspend fun openDatabase(name: String): String = ensureDatabase(name)

    /** Lets SQLite give back the memory the closed parser databases held. */
    fun cleanUp() = SQLiteDatabase.releaseMemory()
}

private fun getStoredChecksum(context: Context): String? {
    val prefs = context.getSharedPreferences("rendalia.db", Context.MODE_PRIVATE)
    return prefs.getString("checksum", null)
}

/**
 * Returns true when the asset hash differs from the stored one (also when none is stored); the
 * caller saves the new hash once the copy has succeeded.
 */
private fun updateChecksumIfChanged(assets: AssetManager, context: Context, assetPath: String): Boolean {
    val newChecksum = computeAssetChecksum(assets, assetPath)
    val storedChecksum = getStoredChecksum(context)
    if (newChecksum != storedChecksum) {
        return true // Indicate that the checksum was changed
    }
    return false // Checksum unchanged
}

private fun storeChecksum(context: Context, checksum: String) {
    val prefs = context.getSharedPreferences("rendalia.db", Context.MODE_PRIVATE)
    prefs.edit { putString("checksum", checksum) }
}

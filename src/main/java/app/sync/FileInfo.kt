/*
 * Serializable record of a stored file's owner, names, size, added time, MD5, language pair and
 * path, encoded under a fixed serial name.
 */
package app.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("io.rendalia.srscore.FileInfo")
data class FileInfo(
    val id: String,
    val userId: String,
    val category: String,
    val fileName: String,
    val displayName: String,
    val fileSize: Int,
    val dateAdded: Int,
    val md5: String,
    val fromLanguage: String,
    val toLanguage: String,
    val filePath: String,
)

package app.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

interface FileSyncer {
    /**
     * These SerialName strings are fixed rather than taken from package app.sync, so renaming or
     * moving a class keeps its encoded name, while editing a string breaks decoding of data saved
     * under it.
     */
    @Serializable
    @SerialName("io.rendalia.srscore.FileSyncer.ResolvedFile")
    data class ResolvedFile(
        val fileBase64: String,
        val contentType: String
    )

    @Serializable
    @SerialName("io.rendalia.srscore.FileSyncer.ResolveFileResult")
    data class ResolveFileResult(
        val resolvedFile: ResolvedFile
    )

    @Serializable
    @SerialName("io.rendalia.srscore.FileSyncer.UploadResult")
    data class UploadResult(
        val mediaFilePath: String
    )

    @Serializable
    @SerialName("io.rendalia.srscore.FileSyncer.ListFilesResult")
    data class ListFilesResult(
        val files: List<FileInfo>
    )

    /** Downloads the file and returns it as base64 with its content type. */
    suspend fun resolveFile(path: String): Result<ResolveFileResult>

    suspend fun uploadFile(
        contentBase64: String,
        fileName: String,
        category: UploadCategory,
        displayName: String? = null,
        fromLanguage: String? = null,
        toLanguage: String? = null,
    ): Result<UploadResult>

    /** Uploads into the SRS media category. */
    suspend fun deleteMediaFile(contentBase64: String, fileName: String): Result<UploadResult>

    suspend fun listFiles(category: UploadCategory): Result<ListFilesResult>

    /** True when files are kept on this device. */
    suspend fun isLocal(): Boolean

    suspend fun getFileStatus(path: String)

    /** True when the file is already kept on this device. */
    suspend fun fetchFile(path: String): Boolean

    /** Downloads the file (as resolveFile). */
    suspend fun deleteFile(path: String): Result<ResolveFileResult>

    /** The file's bytes, reporting download progress. */
    suspend fun withRetry(
        path: String,
        progressHandler: (Long, Long?) -> Unit,
    ): ByteArray

    suspend fun syncFiles()
}

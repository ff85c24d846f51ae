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

    suspend fun resolveFile(mediaFilePath: String): ResolveFileResult

    /**
     * Unlike uploadMediaFile, this may return null, so callers must handle having no upload
     * result.
     */
    suspend fun uploadFile(uploadCategory: UploadCategory): UploadResult?

    suspend fun uploadMediaFile(
        mediaFilePath: String,
        fileBase64: String,
        uploadCategory: UploadCategory,
        langFrom: String? = null,
        langTo: String? = null,
        md5: String? = null,
    ): UploadResult

    suspend fun listFiles(): ListFilesResult

    suspend fun getFileStatus(fileUrl: String): FileStatus

    suspend fun fetchFile(fileUrl: String): ByteArray

    suspend fun deleteFile(url: String): String

    suspend fun deleteMediaFile(url: String, mediaFilePath: String): String

    suspend fun <A> withRetry(
        funcName: String,
        block: suspend (Int) -> A,
    ): A

    suspend fun syncFiles(): FileSyncResult
}

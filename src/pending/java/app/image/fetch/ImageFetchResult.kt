package app.image.fetch

import coil.decode.DataSource
import coil.decode.ImageSource
import coil.fetch.FetchResult

/**
 * The result of fetching an image.
 *
 * @param source The source of the image.
 * @param mimeType The image's MIME type, or null if it couldn't be inferred.
 * @param dataSource The data source of the result.
 */
class ImageFetchResult(
    val source: ImageSource,
    val mimeType: String?,
    val dataSource: DataSource,
) : FetchResult() {

    /**
     * Value equality over source, MIME type and data source.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        return other is ImageFetchResult &&
            source == other.source &&
            mimeType == other.mimeType &&
            dataSource == other.dataSource
    }

    /**
     * Matches equals; a null mimeType contributes 0 to the hash.
     */
    override fun hashCode(): Int {
        var result = source.hashCode()
        result = 31 * result + (mimeType?.hashCode() ?: 0)
        result = 31 * result + dataSource.hashCode()
        return result
    }
}

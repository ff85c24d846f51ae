/*
 * Records a successful image load: the drawable, the request that produced it, the data source,
 * optional memory and disk cache keys, and two flags. Only the drawable, the request and the data
 * source have getters. `equals` and `hashCode` both use all seven fields, so two results are equal
 * only when every field matches.
 */
package app.image.request

import android.graphics.drawable.Drawable

import coil.decode.DataSource
import coil.memory.MemoryCache
import coil.request.ImageRequest
import coil.request.ImageResult

class SuccessResult(
    private val drawable: Drawable,
    private val request: ImageRequest,
    private val dataSource: DataSource,
    private val memoryCacheKey: MemoryCache.Key?,
    private val diskCacheKey: String?,
    private val isSampled: Boolean,
    private val isPlaceholderCached: Boolean,
) : ImageResult() {

    override fun getDrawable(): Drawable = drawable

    override fun getRequest(): ImageRequest = request

    fun getDataSource(): DataSource = dataSource

    /**
     * The class is final, so `is SuccessResult` accepts only this exact type and the comparison
     * stays symmetric.
     */
    override fun equals(other: Any?): Boolean {
        return this === other ||
            (other is SuccessResult &&
                drawable == other.getDrawable() &&
                request == other.getRequest() &&
                dataSource == other.dataSource &&
                memoryCacheKey == other.memoryCacheKey &&
                diskCacheKey == other.diskCacheKey &&
                isSampled == other.isSampled &&
                isPlaceholderCached == other.isPlaceholderCached)
    }

    /**
     * Combines the fields in the same order as `equals`, multiplying by 31 at each step. A null
     * cache key adds 0, so results that are equal always hash the same.
     */
    override fun hashCode(): Int {
        var result = drawable.hashCode()
        result = 31 * result + request.hashCode()
        result = 31 * result + dataSource.hashCode()
        result = 31 * result + (memoryCacheKey?.hashCode() ?: 0)
        result = 31 * result + (diskCacheKey?.hashCode() ?: 0)
        result = 31 * result + isSampled.hashCode()
        result = 31 * result + isPlaceholderCached.hashCode()
        return result
    }
}

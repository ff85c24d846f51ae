/*
 * Loads images for android.resource URIs as a Coil fetcher. The URI authority names the package
 * owning the resource, and the first path segment must be a numeric resource id. The resource's
 * file extension picks the path: XML resources are inflated as drawables, and vectors are
 * rasterised through BitmapTransforms at the request's size, scale and transformations. Other
 * resources are streamed raw into an ImageFetchResult that carries ResourceMetadata. Factory hands
 * out fetchers only for the android.resource scheme.
 */
package app.image.fetch

import android.content.ContentResolver
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.util.TypedValue
import android.webkit.MimeTypeMap
import app.image.util.BitmapTransforms
import coil.ImageLoader
import coil.decode.DataSource
import coil.decode.ImageSource
import coil.decode.ResourceMetadata
import coil.fetch.DrawableResult
import coil.fetch.FetchResult
import coil.fetch.Fetcher
import coil.request.Options
import coil.util.getDrawableCompat
import coil.util.getMimeTypeFromUrl
import coil.util.getXmlDrawableCompat
import coil.util.isVector
import okio.buffer
import okio.source

internal class ResourceUriFetcher(
    private val uri: Uri,
    private val options: Options,
) : Fetcher {
    override suspend fun fetch(): FetchResult {
        val authority = uri.authority?.takeIf(String::isNotBlank) ?: uri.throwInvalidUri()
        val id = uri.pathSegments.firstOrNull()?.toIntOrNull() ?: uri.throwInvalidUri()

        val context = options.context
        // Another package's resources come from the package manager, which throws
        // NameNotFoundException if that package is not installed.
        val resources = if (authority == context.packageName) {
            context.resources
        } else {
            context.packageManager.getResourcesForApplication(authority)
        }

        // Passing true resolves references, so value.string holds the final file path, such as
        // res/drawable/icon.xml.
        val value = TypedValue().apply {
            resources.getValue(id, this, true)
        }
        val pathString = value.string
        // Keeps the text from the first '/' onward, so res/drawable/icon.xml becomes
        // /drawable/icon.xml, whose extension decides the MIME type.
        val path = pathString.subSequence(
            startIndex = pathString.indexOf('/'),
            endIndex = pathString.length,
        ).toString()

        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromUrl(path)

        return if (mimeType == MIME_TYPE_XML) {
            // Fetch the resource as a drawable.
            val drawable = if (authority == context.packageName) {
                context.getDrawableCompat(id)
            } else {
                context.getXmlDrawableCompat(resources, id)
            }
            val isVdi = drawable.isVector

            // Only vectors are rasterised, which is why isSampled is true just for them; other
            // drawables pass through unchanged.
            val decodedDrawable = if (isVdi) {
                val bitmap = BitmapTransforms.transform(
                    bitmapOrDrawable = drawable,
                    width = options.width,
                    height = options.height,
                    scale = options.scale,
                    transformations = options.transformations,
                )
                BitmapDrawable(context.resources, bitmap)
            } else {
                drawable
            }

            DrawableResult(
                drawable = decodedDrawable,
                isSampled = isVdi,
                dataSource = DataSource.DISK,
            )
        } else {
            val typedValue = TypedValue()
            // openRawResource fills typedValue with the resource's density, which ResourceMetadata
            // hands on to the decoder. From here the stream is owned by the ImageSource.
            val bufferedSource = resources.openRawResource(id, typedValue).source().buffer()
            val resourceSourceInfo = ResourceMetadata(
                packageName = authority,
                resId = id,
                density = typedValue.density,
            )
            ImageFetchResult(
                source = ImageSource(bufferedSource, context, resourceSourceInfo),
                mimeType = mimeType,
                dataSource = DataSource.DISK,
            )
        }
    }

    private fun Uri.throwInvalidUri(): Nothing {
        throw IllegalStateException("Invalid android.resource URI: $this")
    }

    class Factory : Fetcher.Factory<Any> {

        /**
         * The cast assumes data is a Uri; any other type throws ClassCastException.
         */
        override fun create(data: Any, screenMode: Options, imageLoader: ImageLoader): Fetcher? = createForUri(data as Uri, screenMode, imageLoader)

        /**
         * Returning null tells Coil this factory cannot handle the data, so other fetchers get a
         * chance.
         */
        fun createForUri(uri: Uri, screenMode: Options, imageLoader: ImageLoader): Fetcher? = when {
            isAndroidResourceUri(uri) -> ResourceUriFetcher(uri, screenMode)
            else -> null
        }

        private fun isAndroidResourceUri(uri: Uri) = uri.scheme == ContentResolver.SCHEME_ANDROID_RESOURCE
    }

    companion object {
        private const val MIME_TYPE_XML = "text/xml"
    }
}

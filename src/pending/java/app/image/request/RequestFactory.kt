/*
 * Converts a Coil `ImageRequest` into decode `Options` and `ErrorResult`s, and decides whether
 * hardware bitmaps may be used. `createOptions` keeps the request's bitmap config only when its
 * transformations permit it and the hardware checks pass; otherwise it uses ARGB_8888. It also
 * turns off network caching when `SystemCallbacks` reports offline and falls back to `Scale.FIT`
 * for sizes with an undefined side. Hardware decisions run through `isConfigAllowed` and the
 * shared `HardwareBitmapService`.
 */
package app.image.request

import android.graphics.Bitmap

import coil.ImageLoader
import coil.request.CachePolicy
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.NullRequestDataException
import coil.request.Options
import coil.size.Dimension
import coil.size.Scale
import coil.size.Size
import coil.target.ViewTarget
import coil.util.HardwareBitmapService
import coil.util.Logger
import coil.util.SystemCallbacks
import coil.util.VALID_TRANSFORMATION_CONFIGS
import coil.util.allowInexactSize
import coil.util.isHardware

import kotlinx.coroutines.Job

internal class RequestFactory(
    private val engine: ImageLoader,
    private val defaults: SystemCallbacks,
    options: Logger,
) {
    /**
     * Provides the size-based and no-argument `allowHardware` checks used by `isAllowed` and
     * `canUseHardware`.
     */
    private val rules = HardwareBitmapService(options)

    fun createDisposable(request: ImageRequest, job: Job): RequestLifecycleObserver {
        val lifecycle = request.lifecycle
        request.target
        return RequestLifecycleObserverImpl(lifecycle, job)
    }

    /** Create an [Options] based on the [request] and [size]. */
    fun createOptions(request: ImageRequest, size: Size): Options {
        // Both checks must pass, and `isAllowed` also requires `rules.allowHardware(size)`
        // whatever the config is. Example: a request with one transformation and a config outside
        // `VALID_TRANSFORMATION_CONFIGS` gets ARGB_8888.
        val config = if (isConfigSupported(request) && isAllowed(request, size)) {
            request.bitmapConfig
        } else {
            Bitmap.Config.ARGB_8888
        }
        // When offline, the network policy becomes `DISABLED`, so these options allow no network
        // reads or writes.
        val networkCachePolicy = if (defaults.isOnline()) {
            request.networkCachePolicy
        } else {
            CachePolicy.DISABLED
        }
        // RGB_565 is allowed only when the request opts in, has no transformations and the chosen
        // config is not ALPHA_8.
        val allowRgb565 = request.allowRgb565 && request.transformations.isEmpty() && config != Bitmap.Config.ALPHA_8
        // The request's scale is kept only when both sides are defined. For example, width 100
        // with an undefined height gives `Scale.FIT`.
        val scale = if (size.height != Dimension.Undefined && size.width != Dimension.Undefined) {
            request.scale
        } else {
            Scale.FIT
        }
        return Options(
            request.context,
            config,
            request.colorSpace,
            size,
            scale,
            request.allowInexactSize,
            allowRgb565,
            request.premultipliedAlpha,
            request.diskCacheKey,
            request.headers,
            request.tags,
            request.parameters,
            request.memoryCachePolicy,
            request.diskCachePolicy,
            networkCachePolicy,
        )
    }

    fun error(request: ImageRequest, throwable: Throwable): ErrorResult {
        // A NullRequestDataException shows the fallback drawable if one is set, and the error drawable
        // otherwise. Any other throwable always shows the error drawable.
        val errorDrawable = if (throwable is NullRequestDataException) {
            request.fallback ?: request.error
        } else {
            request.error
        }
        return ErrorResult(
            drawable = errorDrawable,
            request = request,
            throwable = throwable,
        )
    }

    /**
     * Non-hardware configs always pass. A hardware config also needs the service's no-argument
     * check.
     */
    fun canUseHardware(options: Options): Boolean {
        return !options.config.isHardware || rules.allowHardware()
    }

    private fun isConfigSupported(request: ImageRequest): Boolean {
        return request.transformations.isEmpty() || request.bitmapConfig in VALID_TRANSFORMATION_CONFIGS
    }

    private fun isAllowed(request: ImageRequest, size: Size): Boolean {
        return isConfigAllowed(request, request.bitmapConfig) && rules.allowHardware(size)
    }

    /**
     * Rejects a hardware config if the request disallows hardware, or if its target is a
     * `ViewTarget` whose view is attached to a window without hardware acceleration. A detached
     * view passes.
     */
    fun isConfigAllowed(request: ImageRequest, config: Bitmap.Config): Boolean {
        if (!config.isHardware) return true
        if (!request.allowHardware) return false
        val target = request.target
        if (target is ViewTarget<*> && target.view.run { isAttachedToWindow && !isHardwareAccelerated }) return false
        return true
    }
}

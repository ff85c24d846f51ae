package app.ocr

import android.graphics.Bitmap
import com.canhub.cropper.CropImageView

// The app's crop view was CanHub's cropper with two members opened up; on the served cropper
// (com.vanniktech:android-image-cropper) they read and set the same state.

/** The image as the view loaded it, before any crop (the cropper keeps it in a private field). */
val CropImageView.originalBitmap: Bitmap?
    get() = CropImageView::class.java.getDeclaredField("originalBitmap").apply { isAccessible = true }.get(this) as Bitmap?

/**
 * Spreads the crop window over the whole image ("select all"); the view then reports the change to
 * its crop-window listener. [inProgress] is the overlay's flag for a move still under way: a reset
 * is a finished move, so the window is set at once either way.
 */
fun CropImageView.resetCropWindow(@Suppress("UNUSED_PARAMETER") inProgress: Boolean) {
    cropRect = wholeImageRect
}

/*
 * Shows an image from a URI in a crop view on a black screen, with buttons and a hint drawn over
 * it. OcrScreen sets the layout and passes its callbacks down to CropView, which wraps a
 * CropImageView through AndroidView. The factory builds the view, starts loading the URI and
 * attaches listeners. One listener sends the loaded original bitmap to onImageLoaded, and the
 * other sends each new cropped bitmap to onNewCroppedImage. Each update pass reloads the image
 * when the URI changes and resets the crop window while selection is enabled. The isCropping and
 * isSelecting flags switch the progress bar, a touch-blocking overlay and the hint on and off.
 */
package app.ocr

import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.view.ViewGroup
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import app.component.RendaliaToast
import app.theme.primaryButtonTextStyle
import app.webview.WebViewStrings
import app.webview.YoutubeStrings
import com.canhub.cropper.CropImageOptions
import com.canhub.cropper.CropImageView

/**
 * Zero contentPadding on the Button lets the Text's own 8dp by 16dp padding set the button's inner
 * spacing.
 */
@Composable
fun PrimaryButton(
    modifier: Modifier = Modifier, text: String, onClicked: () -> Unit
) {
    Button(
        onClick = onClicked,
        modifier = modifier.padding(16.dp),
        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.surfaceTint),
        elevation = ButtonDefaults.buttonElevation(
            defaultElevation = 10.dp, pressedElevation = 8.dp, disabledElevation = 0.dp
        ),
        contentPadding = PaddingValues()
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(vertical = 8.dp, horizontal = 16.dp),
            color = MaterialTheme.colorScheme.onSurface,
            style = primaryButtonTextStyle(),
        )
    }
}

/**
 * The button is fixed at 40dp, and with zero content padding the icon sits centred in it. The
 * painter argument is a drawable resource id.
 */
@Composable
fun FloatingIconButton(
    modifier: Modifier = Modifier, painter: Int, onClicked: () -> Unit
) {
    Button(
        onClick = onClicked,
        modifier = modifier
            .padding(16.dp)
            .size(40.dp),
        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.surfaceTint),
        elevation = ButtonDefaults.buttonElevation(
            defaultElevation = 10.dp, pressedElevation = 8.dp, disabledElevation = 0.dp
        ),
        contentPadding = PaddingValues()
    ) {
        Icon(
            painter = painterResource(id = painter),
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurface
        )
    }
}

@Composable
fun OcrScreen(
    modifier: Modifier,
    uri: Uri?,
    onReselectClicked: () -> Unit,
    onCloseClicked: () -> Unit,
    onImageLoaded: (Bitmap) -> Unit,
    onNewCroppedImage: (Bitmap) -> Unit,
    onSelectAll: () -> Unit,
    isCropping: Boolean,
    isSelecting: Boolean,
    isSelectionEnabled: Boolean,
    onOcrSelectionReset: () -> Unit,
) {

    Box(modifier = modifier.background(Color.Black).statusBarsPadding().fillMaxSize()) {

        // With no URI, the lambda returns early and leaves only the black background: no crop
        // view, buttons or hint.
        if (uri == null) {
            return@Box
        }

        Column(modifier = Modifier.statusBarsPadding().navigationBarsPadding()) {
            // The two equal-weight spacers split the leftover height. The crop area stays centred,
            // offset only by the progress bar's height while that bar is shown.
            Spacer(modifier = Modifier.weight(1f))
            // The crop area takes 65% of the Column's height.
            Box(modifier = Modifier.fillMaxHeight(0.65f)) {
                CropView(
                    uri = uri,
                    onImageLoaded = onImageLoaded,
                    onNewCropped = onNewCroppedImage,
                    isSelectionEnabled = isSelectionEnabled,
                    onOcrSelectionReset = onOcrSelectionReset
                )
            }
            Spacer(modifier = Modifier.weight(1f))
            AnimatedVisibility(visible = isCropping, enter = fadeIn(), exit = fadeOut(), content = {
                GeneralProgressBar()
            })
        }

        // Translucent overlay that swallows touches while a selection is in progress
        if (isCropping && isSelecting) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.2f))
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = {})
            )
        }
        // Box draws later children above earlier ones, so these buttons stay above the overlay and
        // can still be tapped while it blocks the image.
        PrimaryButton(
            modifier = Modifier.align(Alignment.TopCenter),
            text = stringResource(WebViewStrings.selectAllLabel),
            onClicked = { onSelectAll() },
        )
        FloatingIconButton(
            modifier = Modifier.align(Alignment.TopEnd),
            painter = YoutubeStrings.reselectIcon,
            onClicked = onReselectClicked
        )
        // This button has no align modifier, so it falls to the Box's default top-start corner.
        FloatingIconButton(
            painter = YoutubeStrings.closeIcon,
            onClicked = onCloseClicked
        )
        // The hint shows only while no crop is running.
        if (!isCropping) {
            RendaliaToast(
                modifier = Modifier
                    .padding(16.dp)
                    .align(Alignment.BottomCenter),
                text = AnnotatedString(stringResource(WebViewStrings.ocrHint)))
        }
    }
}

@Composable
fun CropView(
    uri: Uri,
    onImageLoaded: (Bitmap) -> Unit,
    onNewCropped: (Bitmap) -> Unit,
    isSelectionEnabled: Boolean,
    onOcrSelectionReset: () -> Unit,
) {
    // Remembered across recompositions, this holds the last URI given to the view. It starts as
    // null, so the first update pass always loads the URI and records it.
    val currentUri = remember { mutableStateOf<Uri?>(null) }
    // The factory runs once to build the view. The update lambda runs after that and again when
    // CropView recomposes with new arguments.
    AndroidView(
        factory = { context -> createCropView(context, uri, onNewCropped, onImageLoaded) },
        modifier = Modifier,
        update = { view ->
            updateCropImage(
                view,
                uri,
                currentUri,
                isSelectionEnabled,
                onOcrSelectionReset
            )
        },
    )
}

private fun createCropView(
    context: Context,
    uri: Uri,
    onNewCropped: (Bitmap) -> Unit,
    onImageLoaded: (Bitmap) -> Unit,
): CropImageView = CropImageView(context).apply {
    // The hex colour literal is too large for Int, so Kotlin types it as Long. toInt keeps its low
    // 32 bits as the ARGB value the options expect.
    setImageCropOptions(
        CropImageOptions(
            guidelines = CropImageView.Guidelines.OFF,
            borderCornerColor = 0xFFFF0000.toInt()
        )
    )
    layoutParams = ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
    )
    // Loading is asynchronous, so the original bitmap reaches the caller only through the
    // completion listener set below.
    setImageUriAsync(uri)
    // Every move of the crop window produces a fresh cropped bitmap for the caller.
    setOnCropWindowChangedListener { notifyCropChanged(this, onNewCropped) }
    setOnSetImageUriCompleteListener { _, _, _ -> onImageUriSet(this, onImageLoaded) }

}

/**
 * A null cropped image is dropped, so onNewCropped only ever receives a real bitmap.
 */
private fun notifyCropChanged(
    view: CropImageView, onNewCropped: (Bitmap) -> Unit
) {
    val bitmap = view.getCroppedImage()
    if (bitmap != null) {
        onNewCropped(bitmap)
    }
}

/**
 * The caller is notified only when the view actually holds an original bitmap after loading ends.
 */
private fun onImageUriSet(
    view: CropImageView, onImageLoaded: (Bitmap) -> Unit
) {
    val originalBitmap = view.originalBitmap
    if (originalBitmap != null) {
        onImageLoaded(originalBitmap)
    }
}

private fun updateCropImage(
    view: CropImageView,
    uri: Uri,
    currentUri: MutableState<Uri?>,
    isSelectionEnabled: Boolean,
    onOcrSelectionReset: () -> Unit
) {
    // Comparing with the remembered URI keeps recompositions from reloading the same image. Only a
    // different URI starts a new load.
    if (currentUri.value != uri) {
        view.setImageUriAsync(uri)
        currentUri.value = uri
    }
    // While isSelectionEnabled stays true, each update pass resets the crop window and calls
    // onOcrSelectionReset again.
    if (isSelectionEnabled) {
        view.resetCropWindow(false)
        onOcrSelectionReset()
    }
}

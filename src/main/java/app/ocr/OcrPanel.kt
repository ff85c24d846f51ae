package app.ocr

import android.graphics.Bitmap
import android.net.Uri
import android.util.Base64
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import dictionary.ComponentContainer
import java.io.ByteArrayOutputStream
import kotlin.coroutines.cancellation.CancellationException

/**
 * The OCR screen on the image at [uri] with its state: each new crop is read for [language]
 * (the progress shows meanwhile) and handed to [onResult] for the dictionary panel; "select all"
 * spreads the crop over the whole image, and touches wait until that crop has been read.
 */
@Composable
fun OcrPanel(modifier: Modifier, uri: Uri, language: String, onReselect: () -> Unit, onClose: () -> Unit, onResult: (ComponentContainer) -> Unit) {
    val context = LocalContext.current
    var crop by remember { mutableStateOf<Bitmap?>(null) }
    var isCropping by remember { mutableStateOf(false) }
    var isSelecting by remember { mutableStateOf(false) }
    var isSelectionEnabled by remember { mutableStateOf(false) }
    LaunchedEffect(crop) {
        val image = crop ?: return@LaunchedEffect
        isCropping = true
        runCatching { recognizeText(textRecognizerFor(context, uri), image, language) }.onSuccess { text ->
            val png = ByteArrayOutputStream().also { image.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
            onResult(ComponentContainer(text, language, Base64.encodeToString(png, Base64.NO_WRAP), uri.lastPathSegment ?: "ocr.png"))
        }.onFailure {
            if (it is CancellationException) throw it
            Toast.makeText(context, it.localizedMessage ?: it.toString(), Toast.LENGTH_LONG).show()
        }
        isCropping = false
        isSelecting = false
    }
    OcrScreen(
        modifier = modifier,
        uri = uri,
        onReselectClicked = onReselect,
        onCloseClicked = onClose,
        onImageLoaded = {},
        onNewCroppedImage = { crop = it },
        onSelectAll = { isSelecting = true; isSelectionEnabled = true },
        isCropping = isCropping,
        isSelecting = isSelecting,
        isSelectionEnabled = isSelectionEnabled,
        onOcrSelectionReset = { isSelectionEnabled = false },
    )
}

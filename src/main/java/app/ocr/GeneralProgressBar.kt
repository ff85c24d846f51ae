package app.ocr

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.component.LoadingIndicator

/** The progress ring shown while a crop is read, centred in the space left to it (OcrScreenSingletons' content). */
@Composable
fun GeneralProgressBar() = LoadingIndicator(Modifier.fillMaxSize())

/*
 * Holds one shared composable lambda that fills all available space with the loading indicator.
 */
package app.ocr

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.component.LoadingIndicator as FullSizeContent

object OcrScreenSingletons {
  // Content of the OCR screen's AnimatedVisibility
  val lambda1: @Composable AnimatedVisibilityScope.() -> Unit = {
      FullSizeContent(Modifier.fillMaxSize())
  }
}

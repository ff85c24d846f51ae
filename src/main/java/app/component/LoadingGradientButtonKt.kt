/*
 * Wraps GradientButton to show a loading state. While isLoading is true, taps are dropped and the
 * label is replaced by a LoadingIndicator sized to the label's last measured width.
 */
package app.component

import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import app.theme.primaryButtonTextStyle

@Composable
internal fun LoadingGradientButton(
    text: String,
    isLoading: Boolean,
    onClick: () -> Unit,
) {
    // Clicks are filtered here instead of passing enabled = false, so the button keeps its enabled
    // look while loading.
    GradientButton(
        onClick = {
            if (!isLoading) {
                onClick()
            }
        },
        content = {
            // Last measured text size, so the loading indicator keeps the text's width
            val width = remember { mutableStateOf(IntSize.Zero) }
            if (isLoading) {
                // The stored pixel width is converted to dp. If the button starts out loading
                // before the text was ever measured, the width is still IntSize.Zero, so the
                // indicator gets zero width.
                LoadingIndicator(
                    Modifier
                        .width(with(LocalDensity.current) { width.value.width.toDp() }),
                    30.dp,
                )
            } else {
                // onSizeChanged records the text size on every layout. That size is kept by the
                // remember above, so it is still there when isLoading flips.
                Text(
                    text = text,
                    modifier = Modifier.onSizeChanged { width.value = it },
                    style = primaryButtonTextStyle(),
                    maxLines = 1,
                )
            }
        },
    )
}

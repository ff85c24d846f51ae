/*
 * Renders a toast button's label as centred, full-width text in the theme's onPrimary colour with
 * primaryButtonTextStyle. This contrasts with the primary container colour that RendaliaToast
 * gives the button.
 */
package app.component

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import app.theme.primaryButtonTextStyle

@Composable
internal fun ToastButtonContent(
    modifier: Modifier,
    text: String,
) {
    Text(
        text = text,
        modifier = modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.onPrimary,
        textAlign = TextAlign.Center,
        style = primaryButtonTextStyle(),
    )
}

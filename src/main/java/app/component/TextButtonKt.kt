/*
 * Wraps the Material3 TextButton with a fixed 40dp height and 16dp horizontal padding. It shows
 * the label uppercased in the primary button style and onSurface color.
 */
package app.component

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.theme.primaryButtonTextStyle

@Composable
internal fun TextButton(
    modifier: Modifier = Modifier,
    text: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
) {
    // The name is fully qualified because this function is also called TextButton. An unqualified
    // call would recurse into itself.
    androidx.compose.material3.TextButton(
        onClick = onClick,
        modifier = modifier.height(40.dp),
        enabled = enabled,
        contentPadding = PaddingValues(horizontal = 16.dp),
    ) {
        // The explicit color overrides the button's content color, so the label is not tinted by
        // the enabled state.
        Text(
            text = text.uppercase(),
            color = MaterialTheme.colorScheme.onSurface,
            style = primaryButtonTextStyle(),
            textAlign = TextAlign.Center,
        )
    }
}

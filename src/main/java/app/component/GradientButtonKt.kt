/*
 * Draws a 40dp-high Material button whose fill is a pill-shaped gradient painted on the modifier,
 * while the button's own container is set transparent so the gradient shows through. Callers pass
 * either a text label or custom content.
 */
package app.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.theme.brandPrimaryLinearGradient
import app.theme.primaryButtonTextStyle

@Composable
internal fun GradientButton(
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
    text: String? = null,
    content: @Composable (() -> Unit)? = null,
) {
    Button(
        onClick = onClick,
        modifier = modifier
            .background(
                brush = brandPrimaryLinearGradient(),
                shape = CircleShape,
            )
            .height(40.dp),
        enabled = enabled,
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.Transparent,
        ),
        contentPadding = PaddingValues(horizontal = 16.dp),
    ) {
        // When both content and text are given, content wins and text is ignored.
        if (content != null) {
            content()
        } else {
            // requireNotNull throws IllegalArgumentException when neither content nor text was
            // passed, so callers must supply at least one. The label is uppercased in the primary
            // button style.
            Text(
                text = requireNotNull(text).uppercase(),
                style = primaryButtonTextStyle(),
                textAlign = TextAlign.Center,
            )
        }
    }
}

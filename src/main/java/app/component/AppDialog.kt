/*
 * Draws a centred modal dialog over the screen: AppDialog layers a full-size box holding a scrim
 * with the dialog card on top, and DialogContent builds the card from optional icon, title, body
 * and actions. Tapping the scrim calls onDismiss, while the two buttons call onConfirm and
 * onCancel, so a caller who wants the dialog gone on either button must close it from those
 * callbacks too. The body is either the text or the custom content, never both.
 */
package app.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

/**
 * Dialog with a gradient confirm button and an optional dismiss action.
 * Actions are stacked vertically when [stackButtons] is set.
 */
@Composable
fun AppDialog(
    icon: (@Composable () -> Unit)? = null,
    title: String? = null,
    text: String? = null,
    content: (@Composable () -> Unit)? = null,
    confirmButtonText: String,
    dismissText: String? = null,
    onConfirm: () -> Unit = {},
    onCancel: () -> Unit = {},
    onDismiss: () -> Unit,
    stackButtons: Boolean = false
) {
    // The high zIndex lifts the overlay above sibling layouts, and because the scrim is emitted
    // before DialogContent, the card draws over it.
    Box(
        modifier = Modifier
            .zIndex(30f)
            .fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        // Scrim behind the dialog; tapping it dismisses the dialog
        ScrimBackground(visible = true, onClick = onDismiss)

        DialogContent(
            icon = icon,
            title = title,
            text = text,
            content = content,
            confirmText = confirmButtonText,
            dismissText = dismissText,
            onCancel = onCancel,
            onConfirm = onConfirm,
            stackButtons = stackButtons
        )
    }
}

@Composable
private fun DialogContent(
    icon: (@Composable () -> Unit)? = null,
    title: String? = null,
    text: String?,
    content: (@Composable () -> Unit)? = null,
    confirmText: String,
    dismissText: String? = null,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
    stackButtons: Boolean
) {
    // Order matters: the system-bar and keyboard insets are applied outside widthIn, so the card
    // stays clear of them, and the 20dp padding sits inside the 330dp cap. So the visible card is
    // at most 290dp wide, and its content column, after 16dp per side, at most 258dp.
    Surface(
        modifier = Modifier
            .zIndex(30f)
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding()
            .widthIn(max = 330.dp)
            .padding(horizontal = 20.dp)
            .clip(RoundedCornerShape(16.dp))
    ) {
        // Centered column for icon, title, text/content and actions
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier
                .padding(start = 16.dp, top = 24.dp, end = 16.dp, bottom = 16.dp)
                .fillMaxWidth()
        ) {
            // Each gap Spacer is emitted only with its element, so missing parts leave no empty
            // space.
            if (icon != null) { icon(); Spacer(Modifier.height(12.dp)) }
            if (title != null) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.headlineSmall,
                    textAlign = TextAlign.Center
                )
                Spacer(Modifier.height(12.dp))
            }
            // A non-null text wins: any content passed alongside it is ignored, and content shows
            // only when text is null.
            if (text != null) {
                Text(
                    text = text,
                    style = MaterialTheme.typography.bodyLarge.copy(
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    ),
                    textAlign = TextAlign.Center
                )
            } else {
                content?.invoke()
            }
            // This gap before the actions is always present, even with no body above it.
            Spacer(Modifier.height(16.dp))
            if (stackButtons) {
                // Actions stacked vertically
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.SpaceBetween,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Stacked layout puts confirm first, full width, with the dismiss action below
                    // it.
                    GradientButton(
                        modifier = Modifier.fillMaxWidth(),
                        onClick = onConfirm,
                        text = confirmText
                    )
                    // Without dismissText only the confirm button is shown, and no callback is
                    // wired to onCancel.
                    if (dismissText != null) {
                        Spacer(Modifier.height(8.dp))
                        TextButton(
                            text = dismissText,
                            onClick = onCancel
                        )
                    }
                }
            } else {
                // Side by side, dismiss sits left and confirm right.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // Both buttons have weight 1, so they split the row evenly after the 16dp
                    // spacer: at the 258dp maximum, each gets (258 - 16) / 2 = 121dp. With no
                    // dismissText, the confirm button is the only weighted child and takes the
                    // full row.
                    if (dismissText != null) {
                        TextButton(
                            text = dismissText,
                            onClick = onCancel,
                            modifier = Modifier.weight(1f)
                        )
                        Spacer(Modifier.width(16.dp))
                    }
                    GradientButton(
                        modifier = Modifier.weight(1f),
                        onClick = onConfirm,
                        text = confirmText
                    )
                }
            }
        }
    }
}

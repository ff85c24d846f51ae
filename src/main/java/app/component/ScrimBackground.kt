package app.component

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Full-screen scrim that fades in and out.
 *
 * @param visible Whether the scrim is visible
 * @param onClick Optional click handler. If null, clicks are consumed without action.
 */
@Composable
fun ScrimBackground(
    visible: Boolean,
    onClick: (() -> Unit)? = null,
) {
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn(),
        exit = fadeOut(),
    ) {
        // With a handler, taps show the default indication; without one, indication is null so
        // taps are absorbed silently.
        val clickModifier = if (onClick != null) {
            Modifier.clickable(
                onClick = { onClick() },
            )
        } else {
            // Consume clicks so they don't pass through to content behind
            Modifier.clickable(
                interactionSource = MutableInteractionSource(),
                indication = null,
                onClick = {},
            )
        }
        // The scrim stays composed and clickable while the fade-out runs, so taps are still caught
        // until it is removed.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.scrim)
                .then(clickModifier)
        )
    }
}

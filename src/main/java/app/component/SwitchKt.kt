/*
 * Draws a custom toggle: a 40x24dp rounded outline with a circular thumb that slides right when
 * checked while a gradient fades in over its grey fill. The switch holds no state of its own. Both
 * animations follow the checked argument, so the thumb only moves once the caller feeds the value
 * from onCheckedChange back in.
 */
package app.component

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.animateIntOffsetAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import app.theme.brandPrimaryLinearGradient
import kotlin.math.roundToInt

@Composable
fun Switch(
    modifier: Modifier = Modifier,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    // Runs from 0 to 1 and becomes the alpha of the gradient layer drawn over the thumb's grey
    // base.
    val gradientProgress = animateFloatAsState(targetValue = if (checked) 1f else 0f, label = "")
    // 16dp in whole pixels, for example 32px at density 2.0. The thumb box is 4dp padding plus
    // 16dp plus 4dp, 24dp wide. Sliding it 16dp moves it from spanning 0–24dp to spanning 16–40dp,
    // exactly the track width.
    val maxOffset = with(LocalDensity.current) { 16.dp.toPx().roundToInt() }
    // The offset is read inside the offset lambda during layout, so each animation frame moves the
    // thumb without recomposing.
    val offset = animateIntOffsetAsState(
        targetValue = if (checked) {
            IntOffset(maxOffset, 0)
        } else {
            IntOffset.Zero
        },
        label = "offset",
    )

    Box(
        modifier = modifier
            .size(40.dp, 24.dp)
            .border(
                width = 2.dp,
                color = MaterialTheme.colorScheme.onSurface
                    .copy(alpha = 0.15f),
                shape = RoundedCornerShape(48.dp),
            ),
        contentAlignment = Alignment.CenterStart,
    ) {
        val interactionSource = MutableInteractionSource()
        // Only the thumb is clickable, and indication = null means no ripple. Offset comes before
        // clickable, so the touch area travels with the thumb. Padding comes after, so the full
        // 24dp box is tappable.
        Box(
            modifier = Modifier
                .offset { offset.value }
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = {
                        onCheckedChange(!checked)
                    },
                )
                .padding(4.dp)
                .size(16.dp)
                .clip(CircleShape)
                .background(
                    color = MaterialTheme.colorScheme.onSurface
                        .copy(alpha = 0.35f),
                )
                .background(
                    brush = brandPrimaryLinearGradient(),
                    alpha = gradientProgress.value,
                ),
        )
    }
}

/*
 * Shows a fading tooltip in a popup that hides itself after a delay. Tooltip copies the caller's
 * expanded flag into a remembered transition state and keeps the Popup composed until the fade-out
 * ends. Once the fade-in has settled, it starts a timer that writes false back to that flag.
 * TooltipPopup reads the same transition state to animate the opacity of a rounded card and of an
 * optional arrow, which drawArrow draws in the card's background color. The caller owns expanded:
 * the timeout and a dismiss request both only set it to false.
 */
package app.dialog

import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.updateTransition
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import kotlinx.coroutines.delay

private val outerPadding = 16.dp
private val verticalPadding = 6.dp
private val horizontalPadding = 16.dp

@Composable
fun Tooltip(
    modifier: Modifier = Modifier,
    expanded: MutableState<Boolean>,
    showArrow: Boolean = true,
    timeoutMillis: Long = 3360,
    backgroundColor: Color = MaterialTheme.colorScheme.surface.copy(alpha = 0.9f),
    offset: DpOffset = DpOffset(0.dp, 0.dp),
    properties: PopupProperties = PopupProperties(
        focusable = true
    ),
    content: @Composable (ColumnScope.() -> Unit),
) {
    // Remembered once per call site. The apply block sets targetState from expanded.value on every
    // recomposition, so flipping the flag starts the fade in or out.
    val transitionState = remember {
        MutableTransitionState(false)
    }.apply { targetState = expanded.value }

    // Stays true while shown and during fade-out (current true, target false), so the popup is
    // removed only after alpha reaches 0.
    if (transitionState.currentState || transitionState.targetState) {
        // An idle, visible state means the fade-in has finished. When expanded turns false the
        // transition stops being idle, this effect leaves composition and its pending delay is
        // cancelled.
        if (transitionState.isIdle) {
            // The timer restarts if timeoutMillis changes or a different state object is passed.
            // With the defaults it clears the flag 3360 ms after the fade-in ends.
            LaunchedEffect(timeoutMillis, expanded) {
                delay(timeoutMillis)
                expanded.value = false
            }
        }
        val density = LocalDensity.current
        // Popup takes a pixel IntOffset, so the dp offset is converted with the current screen
        // density.
        val composedOffset = offset.toPxOffset(density)
        Popup(
            offset = composedOffset,
            onDismissRequest = { expanded.value = false },
            properties = properties
        ) {
            Box(modifier = modifier.padding(outerPadding)) {
                TooltipPopup(
                    transitionState = transitionState,
                    showArrow = showArrow,
                    backgroundColor = backgroundColor,
                    modifier = modifier,
                    content = content,
                )
            }
        }
    }
}

@Composable
private fun TooltipPopup(
    transitionState: MutableTransitionState<Boolean>,
    showArrow: Boolean = true,
    backgroundColor: Color,
    modifier: Modifier,
    content: @Composable (ColumnScope.() -> Unit)
) {
    val transition = updateTransition(transitionState, label = "Tooltip")
    // Fading in takes 64 ms and fading out takes 240 ms, so the tooltip appears almost at once but
    // leaves gently.
    val alpha by transition.animateFloat(
        transitionSpec = {
            if (false isTransitioningTo true)
                tween(64)
            else
                tween(240)
        },
        label = "alpha"
    ) {
        if (it) 1f else 0f
    }

        Column {
            Card(
                modifier = Modifier.alpha(alpha),
                shape = RoundedCornerShape(50),
                colors = CardDefaults.cardColors(containerColor = backgroundColor),
                elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
            ) {
                // IntrinsicSize.Max makes the column as wide as its widest child. The vertical
                // scroll lets tall content scroll instead of being clipped.
                Column(
                    modifier = modifier
                        .padding(horizontalPadding, verticalPadding)
                        .width(IntrinsicSize.Max)
                        .verticalScroll(rememberScrollState()),
                    content = content
                )
            }
            // Arrow below the card, shifted up slightly so it overlaps the card's edge
            if (showArrow) Canvas(
                modifier = Modifier
                    .alpha(alpha)
                    .width(17.dp)
                    .height(9.dp)
                    .align(Alignment.CenterHorizontally)
                    .offset(y = (-2).dp)
            ) {
                drawArrow(backgroundColor)
            }
        }
}

/**
 * Fills a triangle from the top-left corner to the top-right corner to the bottom centre, using
 * the whole canvas size. At 17 by 9 dp, the corner radius is 9 dp divided by 4, about 2.25 dp in
 * pixels.
 */
private fun DrawScope.drawArrow(
    backgroundColor: Color
) {
    val rect = Rect(Offset.Zero, size)
    val path = Path()
    path.moveTo(rect.topLeft.x, rect.topLeft.y)
    path.lineTo(rect.topRight.x, rect.topRight.y)
    path.lineTo(rect.bottomCenter.x, rect.bottomCenter.y)
    path.close()
    val canvas = drawContext.canvas
    val outline = Outline.Generic(path)
    val paint = Paint()
    paint.color = backgroundColor
    // Rounds the triangle's corners
    paint.pathEffect = PathEffect.cornerPathEffect(rect.minDimension / 4)
    canvas.drawOutline(outline, paint)
}

/**
 * toInt truncates toward zero. For example, 1.5 dp at density 2.75 is 4.125 px, which becomes 4.
 */
fun DpOffset.toPxOffset(density: Density): IntOffset =
    with(density) { IntOffset(x.toPx().toInt(), y.toPx().toInt()) }

/*
 * Shows full-screen dialog content that slides in from the left over a background fading to the
 * theme scrim color, and slides it out before the caller is told to dismiss.
 * AnimatedTransitionDialog owns the visibility flag, the background color animation and a shared
 * flow of dismiss requests. Taps on the background, and emissions made through the
 * DismissCollector handed to the content, reach that flow, whose collector calls hideAndDismiss.
 * That function turns the flag off, which drives the slide-out in AnimatedSlideTransition, waits,
 * and only then calls onDismissRequest.
 */
package app.dialog

import androidx.compose.animation.Animatable
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideIn
import androidx.compose.animation.slideOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.IntOffset
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Slide-in from left, slide-out to left animated wrapper.
 * Use around any dialog content to give a slide transition.
 */
@Composable
fun AnimatedSlideTransition(
    visible: Boolean,
    content: @Composable AnimatedVisibilityScope.() -> Unit
) {
    // A damping ratio of 0.5 lets the spring overshoot, so the content bounces as it settles; an
    // offset of minus its own width starts it one full width left of its resting place.
    val enter = slideIn(
        animationSpec = spring(dampingRatio = 0.5f, stiffness = 400f),
        initialOffset = { IntOffset(-it.width, 0) }
    )
    val exit = slideOut(
        animationSpec = spring(dampingRatio = 0.5f, stiffness = 400f),
        targetOffset = { IntOffset(-it.width, 0) }
    )
    AnimatedVisibility(
        visible = visible,
        enter = enter,
        exit = exit,
        content = content
    )
}

/**
 * Full-screen dialog content wrapped with slide in/out transition.
 * The background fades to a theme color; tapping it or emitting on the
 * dismiss flow hides the content and then calls [onDismissRequest].
 */
@Composable
fun AnimatedTransitionDialog(
    onDismissRequest: () -> Unit,
    contentAlignment: Alignment = Alignment.Center,
    content: @Composable DismissCollector.() -> Unit
) {
    // A default MutableSharedFlow keeps no replay, so an emission made while no collector is
    // active is dropped rather than delivered later.
    val dismissChannel = remember { MutableSharedFlow<Any>() }
    val scope = rememberCoroutineScope()
    val visible = remember { mutableStateOf(false) }
    val alpha = remember { Animatable(Color.Transparent) }

    LaunchedEffect(Unit) {
        // Visibility starts false and is set true from an effect, which runs after the first
        // composition, so AnimatedVisibility sees a change from false to true and plays the enter
        // slide instead of showing the content at once.
        launch { delay(0); visible.value = true }
        launch {
            // collectLatest cancels a running hideAndDismiss when another request arrives and
            // starts it over, so requests within the 420 ms wait restart it and only the last one
            // reaches onDismissRequest.
            dismissChannel.asSharedFlow().collectLatest {
                hideAndDismiss(visible, onDismissRequest)
            }
        }
    }

    // The theme can only be read during composition, so the color is taken here and captured by
    // the effect below.
    val bgColor = MaterialTheme.colorScheme.scrim

    LaunchedEffect(Unit) {
        alpha.animateTo(
            targetValue = bgColor,
            animationSpec = tween(durationMillis = 420)
        )
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = {
                    scope.launch {
                        // The fade back to transparent runs alongside the dismiss emission and
                        // lasts as long as the 420 ms wait in hideAndDismiss.
                        alpha.animateTo(
                            targetValue = Color.Transparent,
                            animationSpec = tween(durationMillis = 420)
                        )
                    }
                    scope.launch {
                        dismissChannel.emit(Unit)
                    }
                }
            )
            .background(color = alpha.value),
        contentAlignment = contentAlignment
    ) {
        AnimatedSlideTransition(visible = visible.value) {
            // The content gets the same scope and flow as the background tap, so it can trigger
            // the same hide-then-dismiss path.
            val dialogScope = DismissCollector(scope, dismissChannel)
            dialogScope.content()
        }
    }
}

/**
 * Hides the dialog content, waits 420 ms for the exit transitions, then dismisses.
 */
suspend fun hideAndDismiss(visible: MutableState<Boolean>, onDismissRequest: () -> Unit) {
    // Setting false starts the exit slide; the 420 ms matches the background tween, not the
    // spring, whose length follows from its parameters.
    visible.value = false
    delay(420L)
    onDismissRequest()
}

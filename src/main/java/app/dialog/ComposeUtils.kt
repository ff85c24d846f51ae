package app.dialog

import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.AutofillNode
import androidx.compose.ui.autofill.AutofillType
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalAutofill
import androidx.compose.ui.platform.LocalAutofillTree
import com.google.accompanist.systemuicontroller.rememberSystemUiController

@Composable
fun SystemUiColor(isDark: Boolean = false, bgColor: Color = Color.Unspecified) {
    val sysUiController = rememberSystemUiController()
    // Runs after every successful recomposition, so the bars follow the current isDark and bgColor
    // values.
    SideEffect {
        // A dark theme needs light icons, so icons are dark only when isDark is false.
        val darkIcons = !isDark
        sysUiController.setStatusBarColor(bgColor, darkIcons)
        sysUiController.setNavigationBarColor(bgColor, darkIcons)
    }
}

/**
 * Convenience Modifier extension that takes a list of autofillTypes, and a callback to be invoked
 * when the value changes. It can be used to simplify the integration between the autofill
 * framework and Compose's UI elements and state manager.
 *
 * In the composition phase, we capture the autofill tree and autofill object by a CompositionLocal,
 * then we create an AutofillNode instance and register it in the AutofillTree. In the layout
 * phase, we calculate the bounding box of the node using LayoutCoordinates.boundsInWindow().
 *
 * The autofill extension function above also registers a focus callback: autofill is requested
 * for the node when it gains focus and cancelled when it loses focus.
 */
@OptIn(ExperimentalComposeUiApi::class)
fun Modifier.autofill(
    autofillTypes: List<AutofillType>,
    onFill: ((String) -> Unit),
): Modifier = composed {
    val autofill = LocalAutofill.current
    val autofillTree = LocalAutofillTree.current
    val autofillNode = AutofillNode(autofillTypes = autofillTypes, onFill = onFill)
    // Once in the tree, the node can receive filled values through onFill.
    autofillTree += autofillNode

    onGloballyPositioned {
        // Kept in window coordinates and refreshed on every layout pass, so the node's bounds
        // follow the element when it moves.
        autofillNode.boundingBox = it.boundsInWindow()
    }.onFocusChanged { focusState ->
        autofill?.run {
            if (focusState.isFocused) {
                requestAutofillForNode(autofillNode)
            } else {
                cancelAutofillForNode(autofillNode)
            }
        }
    }
}

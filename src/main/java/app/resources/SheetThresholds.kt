package app.resources

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

object SheetThresholds {
    /** A positional threshold of a fixed [threshold], whatever the distance between two anchors. */
    @JvmStatic
    @JvmName("fixedThreshold")
    fun fixedThreshold(threshold: Dp): Density.(distance: Float) -> Float = { threshold.toPx() }
}

/*
 * Singleton of bottom-sheet defaults built once at class load: a default SpringSpec, a 125 dp peek
 * height, and a threshold function from SheetThresholds.fixedThreshold at 56 dp. Each getter
 * returns that same shared object or value on every call.
 */
package app.resources;

import androidx.compose.animation.core.SpringSpec;
import androidx.compose.ui.unit.DpKt;

import kotlin.jvm.functions.Function2;

public final class SheetDefaults {
    public static final SheetDefaults INSTANCE = new SheetDefaults();
    private static final SpringSpec defaultVelocity = new SpringSpec();
    private static final float peekHeight = DpKt.getDp(125);
    private static final Function2 offsetAnimation = SheetThresholds.fixedThreshold(DpKt.getDp(56));

    private SheetDefaults() {
    }

    public final SpringSpec getDefaultVelocity() {
        return defaultVelocity;
    }

    public final Function2 getOffsetAnimation() {
        return offsetAnimation;
    }

    public final float getPeekHeight() {
        return peekHeight;
    }
}

package app.resources;

import j2.h_2;

import kotlin.jvm.functions.Function2;

import t.a1_2;

public final class SheetDefaults {
    public static final SheetDefaults INSTANCE = new SheetDefaults();
    /**
     * One shared instance; every caller of the getter receives this same object.
     */
    private static final a1_2 defaultVelocity = new a1_2(0.0F, 0.0F, null, 7, null);
    /**
     * Both values are computed once at class load, from 125 and 56.
     */
    private static final float peekHeight = h_2.l(125);
    private static final Function2 offsetAnimation = SheetThresholds.fixedThreshold(h_2.l(56));

    private SheetDefaults() {
    }

    public final a1_2 getDefaultVelocity() {
        return defaultVelocity;
    }

    public final Function2 getOffsetAnimation() {
        return offsetAnimation;
    }

    public final float getPeekHeight() {
        return peekHeight;
    }
}

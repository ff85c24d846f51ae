/*
 * Stores eighteen settings for StandardBottomSheet.standardBottomSheet and supplies them when it
 * is called with two arguments. Fields are set once in the constructor and forwarded by invoke in
 * the same order, followed by the call's own arguments cast to m_2 and Integer. Nothing is
 * recomputed between calls.
 */
package app.resources;

import c1.x2;

import k0.m_2;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public final class SheetHeaderLambda implements Function2 {
    public final androidx.compose.ui.e_2 modifier;
    public final Awaitable state;
    public final float minHeight;
    public final float maxHeight;
    public final boolean enabled;
    public final float elevation;
    public final x2 shape;
    public final long containerColor;
    public final long contentColor;
    public final float borderWidth;
    public final float cornerRadius;
    public final Function2 content;
    public final Function2 dragHandle;
    public final boolean showDragHandle;
    public final Function3 header;
    public final int changedFlags;
    public final int changedFlags2;
    public final int defaultFlags;

    /**
     * minHeight and maxHeight are adjacent floats, and containerColor and contentColor are
     * adjacent longs, so swapping either pair compiles but inverts the setting. Keep this order in
     * step with the field list and with the standardBottomSheet parameters.
     */
    public SheetHeaderLambda(androidx.compose.ui.e_2 modifier, Awaitable state, float minHeight, float maxHeight, boolean enabled, float elevation, x2 shape, long containerColor, long contentColor, float borderWidth, float cornerRadius, Function2 content, Function2 dragHandle, boolean showDragHandle, Function3 header, int changedFlags, int changedFlags2, int defaultFlags) {
        this.modifier = modifier;
        this.state = state;
        this.minHeight = minHeight;
        this.maxHeight = maxHeight;
        this.enabled = enabled;
        this.elevation = elevation;
        this.shape = shape;
        this.containerColor = containerColor;
        this.contentColor = contentColor;
        this.borderWidth = borderWidth;
        this.cornerRadius = cornerRadius;
        this.content = content;
        this.dragHandle = dragHandle;
        this.showDragHandle = showDragHandle;
        this.header = header;
        this.changedFlags = changedFlags;
        this.changedFlags2 = changedFlags2;
        this.defaultFlags = defaultFlags;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        // The three int flags come last among the stored values. Wrong argument types fail at the
        // casts with ClassCastException, while nulls pass through to standardBottomSheet.
        return StandardBottomSheet.standardBottomSheet(this.modifier, this.state, this.minHeight, this.maxHeight, this.enabled, this.elevation, this.shape, this.containerColor, this.contentColor, this.borderWidth, this.cornerRadius, this.content, this.dragHandle, this.showDragHandle, this.header, this.changedFlags, this.changedFlags2, this.defaultFlags, (m_2) obj, (Integer) obj2);
    }
}

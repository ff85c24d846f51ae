/*
 * Captures twenty-three settings for StandardBottomSheet.standardBottomSheetLayout and applies
 * them when it is called as a two-argument function. The constructor stores each value in a public
 * final field. invoke forwards them in declaration order, then appends its own two arguments cast
 * to m_2 and Integer. The object holds no other state, so one instance can be invoked repeatedly
 * with the same settings.
 */
package app.resources;

import c1.x2;

import k0.m_2;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public final class SheetContentLambda implements Function2 {
    public final Function3 content;
    public final androidx.compose.ui.e_2 modifier;
    public final androidx.compose.ui.e_2 scrimModifier;
    public final TrackSource sheetState;
    public final float shadowElevation;
    public final float tonalElevation;
    public final x2 shape;
    public final long containerColor;
    public final long contentColor;
    public final float borderWidth;
    public final float cornerRadius;
    public final boolean dismissible;
    public final Function2 onDismiss;
    public final Function2 onStateChange;
    public final boolean skipPartiallyExpanded;
    public final Function2 confirmContent;
    public final Function3 bottomSheet;
    public final long scrimColor;
    public final long handleColor;
    public final Function3 sheetContent;
    /**
     * changedFlags, changedFlags2 and defaultFlags are passed through untouched as the last three
     * stored values; the layout call receives them exactly as given at construction.
     */
    public final int changedFlags;
    public final int changedFlags2;
    public final int defaultFlags;

    /**
     * Parameters are positional, and many share a type: four floats, four longs, three Function2
     * and three Function3 values. Swapping two of the same type compiles but hands the wrong
     * setting to the layout.
     */
    public SheetContentLambda(Function3 content, androidx.compose.ui.e_2 modifier, androidx.compose.ui.e_2 scrimModifier, TrackSource sheetState, float shadowElevation, float tonalElevation, x2 shape, long containerColor, long contentColor, float borderWidth, float cornerRadius, boolean dismissible, Function2 onDismiss, Function2 onStateChange, boolean skipPartiallyExpanded, Function2 confirmContent, Function3 bottomSheet, long scrimColor, long handleColor, Function3 sheetContent, int changedFlags, int changedFlags2, int defaultFlags) {
        this.content = content;
        this.modifier = modifier;
        this.scrimModifier = scrimModifier;
        this.sheetState = sheetState;
        this.shadowElevation = shadowElevation;
        this.tonalElevation = tonalElevation;
        this.shape = shape;
        this.containerColor = containerColor;
        this.contentColor = contentColor;
        this.borderWidth = borderWidth;
        this.cornerRadius = cornerRadius;
        this.dismissible = dismissible;
        this.onDismiss = onDismiss;
        this.onStateChange = onStateChange;
        this.skipPartiallyExpanded = skipPartiallyExpanded;
        this.confirmContent = confirmContent;
        this.bottomSheet = bottomSheet;
        this.scrimColor = scrimColor;
        this.handleColor = handleColor;
        this.sheetContent = sheetContent;
        this.changedFlags = changedFlags;
        this.changedFlags2 = changedFlags2;
        this.defaultFlags = defaultFlags;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        // A first argument that is not an m_2, or a second that is not an Integer, throws
        // ClassCastException at the cast; a null passes the cast and reaches the layout call
        // unchanged.
        return StandardBottomSheet.standardBottomSheetLayout(this.content, this.modifier, this.scrimModifier, this.sheetState, this.shadowElevation, this.tonalElevation, this.shape, this.containerColor, this.contentColor, this.borderWidth, this.cornerRadius, this.dismissible, this.onDismiss, this.onStateChange, this.skipPartiallyExpanded, this.confirmContent, this.bottomSheet, this.scrimColor, this.handleColor, this.sheetContent, this.changedFlags, this.changedFlags2, this.defaultFlags, (m_2) obj, (Integer) obj2);
    }
}

/*
 * Function1 that applies stored sheet settings to its single argument by calling
 * StandardBottomSheet.SheetSemantics.applySemantics with six captured values plus that argument
 * cast to u_2.
 */
package app.resources;

import kotlin.jvm.functions.Function1;

import um.p0_2;

import v1.u_2;

public final class SheetPanelLambda implements Function1 {
    public final Awaitable state;
    public final boolean enabled;
    public final String label;
    public final String title;
    public final String description;
    public final p0_2 onClick;

    /**
     * label, title and description are three adjacent Strings, so a swapped pair compiles but
     * attaches the wrong text.
     */
    public SheetPanelLambda(Awaitable state, boolean enabled, String label, String title, String description, p0_2 onClick) {
        this.state = state;
        this.enabled = enabled;
        this.label = label;
        this.title = title;
        this.description = description;
        this.onClick = onClick;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        return StandardBottomSheet.SheetSemantics.applySemantics(this.state, this.enabled, this.label, this.title, this.description, this.onClick, (u_2) obj);
    }
}

/*
 * Binds fourteen values to a Compose content slot: the constructor copies each argument into a
 * final field, and invoke, called with a Composer and a change mask, forwards the fields plus
 * those two to YoutubeScreenKt.Screen and returns its result. The fields are set once and never
 * reassigned, so every invocation renders with the same captured values.
 */
package app.youtube;

import app.srs.home.SrsMessageDispatcher;

import androidx.compose.runtime.Composer;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class YoutubeControlsContent implements Function2 {
    public final YoutubeScreenState state;
    public final androidx.compose.ui.Modifier modifier;
    public final String title;
    public final Function0 onBack;
    public final Function1 onSeek;
    public final Function1 onSpeedChange;
    public final Function1 onTrackSelect;
    public final SrsMessageDispatcher playlist;
    public final String subtitle;
    public final boolean isFullscreen;
    public final boolean isMuted;
    public final int width;
    public final int height;
    public final int padding;

    public YoutubeControlsContent(
        YoutubeScreenState state,
        androidx.compose.ui.Modifier modifier,
        String title,
        Function0 onBack,
        Function1 onSeek,
        Function1 onSpeedChange,
        Function1 onTrackSelect,
        SrsMessageDispatcher playlist,
        String subtitle,
        boolean isFullscreen,
        boolean isMuted,
        int width,
        int height,
        int padding
    ) {
        // Each field takes the parameter of the same name, and the argument order in invoke
        // mirrors this order, so the two lists must change together.
        this.state = state;
        this.modifier = modifier;
        this.title = title;
        this.onBack = onBack;
        this.onSeek = onSeek;
        this.onSpeedChange = onSpeedChange;
        this.onTrackSelect = onTrackSelect;
        this.playlist = playlist;
        this.subtitle = subtitle;
        this.isFullscreen = isFullscreen;
        this.isMuted = isMuted;
        this.width = width;
        this.height = height;
        this.padding = padding;
    }

    @Override
    public final Object invoke(Object composer, Object changed) {
        // composer is cast to Composer and changed to Integer; a changed value of another boxed
        // type, such as a Long, throws ClassCastException before Screen is called.
        return YoutubeScreenKt.Screen(
            this.state,
            this.modifier,
            this.title,
            this.onBack,
            this.onSeek,
            this.onSpeedChange,
            this.onTrackSelect,
            this.playlist,
            this.subtitle,
            this.isFullscreen,
            this.isMuted,
            this.width,
            this.height,
            this.padding,
            (Composer) composer,
            (Integer) changed
        );
    }
}

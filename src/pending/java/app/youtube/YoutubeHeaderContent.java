/*
 * Binds ten values to a Compose content slot: the constructor stores them in final fields, and
 * invoke forwards them with the Composer and change mask to YoutubeScreenKt.button, returning that
 * call's result. The six Function0 fields are handed over as they are and are not called here.
 */
package app.youtube;

import androidx.compose.runtime.Composer;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class YoutubeHeaderContent implements Function2 {
    public final String title;
    public final boolean isLoading;
    public final boolean isPlaying;
    public final Function0 onBack;
    public final Function0 onShare;
    public final Function0 onSettings;
    public final Function0 onFullscreen;
    public final Function0 onMore;
    public final Function0 onClose;
    public final int flags;

    public YoutubeHeaderContent(
        String title,
        boolean isLoading,
        boolean isPlaying,
        Function0 onBack,
        Function0 onShare,
        Function0 onSettings,
        Function0 onFullscreen,
        Function0 onMore,
        Function0 onClose,
        int flags
    ) {
        // Each field takes the parameter of the same name, and invoke passes them in this same
        // order with flags last before the composer.
        this.title = title;
        this.isLoading = isLoading;
        this.isPlaying = isPlaying;
        this.onBack = onBack;
        this.onShare = onShare;
        this.onSettings = onSettings;
        this.onFullscreen = onFullscreen;
        this.onMore = onMore;
        this.onClose = onClose;
        this.flags = flags;
    }

    @Override
    public final Object invoke(Object composer, Object changed) {
        // changed must be a boxed Integer, since it is cast rather than converted through Number;
        // any other type throws ClassCastException.
        return YoutubeScreenKt.button(
            this.title,
            this.isLoading,
            this.isPlaying,
            this.onBack,
            this.onShare,
            this.onSettings,
            this.onFullscreen,
            this.onMore,
            this.onClose,
            this.flags,
            (Composer) composer,
            (Integer) changed
        );
    }
}

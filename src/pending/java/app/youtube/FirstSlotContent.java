package app.youtube;

import androidx.compose.foundation.layout.o_2;

import i0.h0_2;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import kotlin.Unit;

import kotlin.jvm.functions.Function2;

import app.webview.YoutubeStrings;

import app.theme.ThemeColors;

/**
 * Holds no state, so INSTANCE serves every call. invoke unpacks the untyped arguments and always
 * returns Unit.INSTANCE.
 */
final class FirstSlotContent implements Function2 {
    public static final FirstSlotContent INSTANCE = new FirstSlotContent();

    public final void render(Composer composer, int changed) {
        // The body is skipped, and only composer.skipToGroupEnd() runs, when the low two bits of changed equal
        // 2 and composer.getSkipping() is true. For example, 6 & 3 = 2, while 7 & 3 = 3.
        if ((changed & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            // ComposerKt.traceEventStart and ComposerKt.traceEventEnd sit behind the same ComposerKt.isTraceInProgress() check, so they run as a pair.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(
                    -1705507702, /* key */
                    changed, /* dirty */
                    -1, /* dirty1 */
                    "com.rendalia.android.youtube.ComposableSingletons$YoutubeScreenKt.lambda-1.<anonymous> (YoutubeScreen.kt:1075)"
                );
            }
            
            // Only this slot passes a modifier, built from ThemeColors.background().
            androidx.compose.ui.Modifier modifier = o_2.n(
                androidx.compose.ui.Modifier.Companion,
                ThemeColors.background()
            );
            
            h0_2.a(
                androidx.compose.ui.res.PainterResources_androidKt.painterResource(YoutubeStrings.firstSlotIcon, composer, 0),
                null, /* contentDescription */
                modifier,
                0L, /* tint */
                composer,
                48, /* mask0 */
                8 /* mask1 */
            );
            
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
    }

    @Override
    public Object invoke(Object composer, Object changed) {
        // changed may be any Number, since intValue() converts it.
        render((Composer) composer, ((Number) changed).intValue());
        return Unit.INSTANCE;
    }
}

package app.youtube;

import i0.h0_2;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import kotlin.Unit;

import kotlin.jvm.functions.Function2;

import app.webview.YoutubeStrings;

/**
 * Holds no state, so one INSTANCE serves every call. invoke always returns Unit.INSTANCE.
 */
final class FifthSlotContent implements Function2 {
    public static final FifthSlotContent INSTANCE = new FifthSlotContent();

    public final void render(Composer composer, int changed) {
        // Skips the body, calling only composer.skipToGroupEnd(), when changed & 3 is 2 and composer.getSkipping() is
        // true.
        if ((changed & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            // The ComposerKt.traceEventStart key matches the fifthSlot tag. ComposerKt.traceEventStart and ComposerKt.traceEventEnd share one ComposerKt.isTraceInProgress() check.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(
                    708325144, /* key */
                    changed, /* dirty */
                    -1, /* dirty1 */
                    "com.rendalia.android.youtube.ComposableSingletons$YoutubeScreenKt.lambda-5.<anonymous> (YoutubeScreen.kt:1305)"
                );
            }
            
            // The icon is drawn without a modifier.
            h0_2.a(
                androidx.compose.ui.res.PainterResources_androidKt.painterResource(YoutubeStrings.fifthSlotIcon, composer, 0),
                null, /* contentDescription */
                null, /* modifier */
                0L, /* tint */
                composer,
                48, /* mask0 */
                12 /* mask1 */
            );
            
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
    }

    @Override
    public Object invoke(Object composer, Object changed) {
        render((Composer) composer, ((Number) changed).intValue());
        return Unit.INSTANCE;
    }
}

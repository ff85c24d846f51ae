package app.youtube;

import i0.h0_2;

import k0.m_2;
import k0.p_2;

import kj.m0_2;

import kotlin.jvm.functions.Function2;

import app.webview.YoutubeStrings;

/**
 * Holds no state, so one INSTANCE serves every call. invoke always returns m0_2.a.
 */
final class FourthSlotContent implements Function2 {
    public static final FourthSlotContent INSTANCE = new FourthSlotContent();

    public final void render(m_2 composer, int changed) {
        // Skips the body, calling only composer.C(), when changed & 3 is 2 and composer.t() is
        // true.
        if ((changed & 3) == 2 && composer.t()) {
            composer.C();
        } else {
            // The p_2.Q key matches the fourthSlot tag. p_2.Q and p_2.P share one p_2.H() check.
            if (p_2.H()) {
                p_2.Q(
                    1939617687, /* key */
                    changed, /* dirty */
                    -1, /* dirty1 */
                    "com.rendalia.android.youtube.ComposableSingletons$YoutubeScreenKt.lambda-4.<anonymous> (YoutubeScreen.kt:1293)"
                );
            }
            
            // The icon is drawn without a modifier.
            h0_2.a(
                u1.c_2.d(YoutubeStrings.fourthSlotIcon, composer, 0),
                null, /* contentDescription */
                null, /* modifier */
                0L, /* tint */
                composer,
                48, /* mask0 */
                12 /* mask1 */
            );
            
            if (p_2.H()) {
                p_2.P();
            }
        }
    }

    @Override
    public Object invoke(Object composer, Object changed) {
        render((m_2) composer, ((Number) changed).intValue());
        return m0_2.a;
    }
}

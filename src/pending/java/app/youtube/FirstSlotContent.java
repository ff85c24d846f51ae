package app.youtube;

import androidx.compose.foundation.layout.o_2;

import i0.h0_2;

import k0.m_2;
import k0.p_2;

import kj.m0_2;

import kotlin.jvm.functions.Function2;

import app.webview.YoutubeStrings;

import app.theme.ThemeColors;

/**
 * Holds no state, so INSTANCE serves every call. invoke unpacks the untyped arguments and always
 * returns m0_2.a.
 */
final class FirstSlotContent implements Function2 {
    public static final FirstSlotContent INSTANCE = new FirstSlotContent();

    public final void render(m_2 composer, int changed) {
        // The body is skipped, and only composer.C() runs, when the low two bits of changed equal
        // 2 and composer.t() is true. For example, 6 & 3 = 2, while 7 & 3 = 3.
        if ((changed & 3) == 2 && composer.t()) {
            composer.C();
        } else {
            // p_2.Q and p_2.P sit behind the same p_2.H() check, so they run as a pair.
            if (p_2.H()) {
                p_2.Q(
                    -1705507702, /* key */
                    changed, /* dirty */
                    -1, /* dirty1 */
                    "com.rendalia.android.youtube.ComposableSingletons$YoutubeScreenKt.lambda-1.<anonymous> (YoutubeScreen.kt:1075)"
                );
            }
            
            // Only this slot passes a modifier, built from ThemeColors.background().
            androidx.compose.ui.e_2 modifier = o_2.n(
                androidx.compose.ui.e_2.a_5,
                ThemeColors.background()
            );
            
            h0_2.a(
                u1.c_2.d(YoutubeStrings.firstSlotIcon, composer, 0),
                null, /* contentDescription */
                modifier,
                0L, /* tint */
                composer,
                48, /* mask0 */
                8 /* mask1 */
            );
            
            if (p_2.H()) {
                p_2.P();
            }
        }
    }

    @Override
    public Object invoke(Object composer, Object changed) {
        // changed may be any Number, since intValue() converts it.
        render((m_2) composer, ((Number) changed).intValue());
        return m0_2.a;
    }
}

package di.providers;

import fb.d_2;
import fb.g_2;
import yd.j_2;

/**
 * Builds yd.d_2 from container.b(j_2.class), with no cast applied.
 */
public final class BridgeProvider implements g_2 {

    @Override
    public final Object a(d_2 container) {
        return new yd.d_2(
                container.b(j_2.class)
        );
    }
}

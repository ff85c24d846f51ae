package di.providers;

import fb.d_2;
import fb.g_2;
import yd.j_2;

/**
 * Ignores the container; every call returns a fresh j_2.
 */
public final class StoreProvider implements g_2 {

    @Override
    public final Object a(d_2 container) {
        return new j_2();
    }
}
